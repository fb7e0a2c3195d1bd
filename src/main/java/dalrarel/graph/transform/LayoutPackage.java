/*
 * Builds a tree of layout packages from an XML description and keeps each package's modules and
 * child packages. load reads the whole stream as text, takes the name from the first PACKAGE tag,
 * then initPackage2 walks the following tags, turning nested PACKAGE tags into child packages and
 * MODULE tags into name-to-class entries. Modules sit in the modules table either as a class name
 * string, instantiated on the first getModule call, or as a Module instance. Every add or remove
 * fires a "moduleList" or "packageList" property change so listeners can re-read, and menus are
 * built by handing this package to PackageMenuBuilder.
 */
package dalrarel.graph.transform;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JMenu;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.graph.util.Logger;
import dalrarel.graph.util.ResourceLoader;

public class LayoutPackage{

  /**
   * the name for this Package
   */
  protected String packageName;

  /**
   * key is the Module name
   *
   * If value is a String, it is the name of the Module class and
   * the Module is loaded lazily on demand.
   */
  protected Hashtable modules;
 
  /**
   * Module names added through putModule or putModuleName; removeModule drops a name from both
   * this chain and the modules table.
   */
  protected Chain moduleList;

  /**
   * Child packages, filled from nested PACKAGE tags or through addPackage.
   */
  protected Chain packageList;

  /**
   * Events carry null old and new values; PropertyChangeSupport still delivers them because it
   * skips only when both values are non-null and equal.
   */
  protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

  /**
   * creates an empty Package
   */
  public LayoutPackage(String packageName){
    this.packageName = packageName;
    initFields();
  }

  /**
   * The package name comes from the stream's PACKAGE tag, or "NONAME" when the tag has no name
   * attribute.
   */
  public LayoutPackage(InputStream in){
    initFields();
    load(in);
  }

  public LayoutPackage(URL url){
    initFields(); 
    try{
      String s = System.getProperty("y.package");
      if (s != null){
        s = "file://" + s;
        Logger.log(s);
        url = new URL(s);
      }
    }catch(Exception x){//intentionally
    }

    try{
      load(url.openStream());
    }catch(Exception x){
      Logger.log("Package Initialization Problem: \n" + x);
    }
  }

  /**
   * Must run before load, because initPackage2 adds into these collections.
   */
  private void initFields(){
    this.modules = new Hashtable();
    this.moduleList = new Chain();
    this.packageList = new Chain();
  }

  public void load(InputStream in){
    // Reads character by character; an IOException is only logged, and parsing continues with
    // whatever text was read.
    StringBuffer buf = new StringBuffer();try{
      BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(in));
      int c;
      while ((c=reader.read()) != -1){
        buf.append((char)c);
      }
      reader.close();
    } catch(IOException ex){
      Logger.warn(ex);
    }
    XmlTokenizer xmlTok = new XmlTokenizer(buf.toString());

    // Everything before the first PACKAGE tag is ignored; the returned properties are that tag's
    // attributes.
    Properties props = XmlTagParser.skipTo(xmlTok, "PACKAGE"); //$NON-NLS-1$
    Logger.debug(this, "PACKAGE properties:"+props); //$NON-NLS-1$

    packageName =props.getProperty("name", "NONAME");//$NON-NLS-2$ //$NON-NLS-1$

    initPackage2(xmlTok);
  }

  public static LayoutPackage fromResource(String resource){
    return new LayoutPackage(ResourceLoader.getResource(resource));
  }

  /**
   * helper method for the constructor
   */
  void initPackage2(XmlTokenizer xmlTok){
    Logger.debug(this, ">>>initPackage(XMLTok)");//$NON-NLS-1$
    // The loop ends at end of input or at the closing /PACKAGE of this level; tags other than
    // PACKAGE and MODULE are passed over.
    boolean again = true;
    String tag;
    Properties props;
    while (again){
      props = new Properties();
      tag = XmlTagParser.nextTag(xmlTok,props);
      Logger.debug(this, "TAG properties:"+props);//$NON-NLS-1$
      Logger.debug(this, "nextTag = "+tag);//$NON-NLS-1$
      if (tag == null){
        break;
      }
      if (tag.equals("/PACKAGE")){//$NON-NLS-1$
        break;
      }
      if (tag.equals("PACKAGE")){//$NON-NLS-1$
        String pClass = props.getProperty("external");//$NON-NLS-1$
        String s = props.getProperty("stable");//$NON-NLS-1$
        String classname = props.getProperty("class");//$NON-NLS-1$
        Logger.debug(this, "pClass="+classname+" external="+pClass+" stable="+s);//$NON-NLS-1$//$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-4$
        // Boolean.valueOf is true only for "true" in any case, so stable="false" or even
        // stable="yes" skips the nested package, while an absent attribute keeps it.
        if (s != null && !Boolean.valueOf(s).booleanValue()){
          //will not regard nested stuff in this Tag
          XmlTagParser.skipTo(xmlTok,"/PACKAGE");//skip
          continue;
        }
        // An external attribute names a classpath resource parsed as its own package description;
        // the inline content of this tag is skipped.
        if (pClass != null){
          InputStream in =
              getClass().getClassLoader().getResourceAsStream(pClass);
          if (in != null){
            this.addPackage(new LayoutPackage(in));
          } else{
            System.err.println("Cannot find referenced Package: "+pClass);//$NON-NLS-1$
          }
          XmlTagParser.skipTo(xmlTok,"/PACKAGE");//skip
        } else if (classname != null){
          try{
            LayoutPackage pack = (LayoutPackage)Class.forName(classname).newInstance();
            addPackage(pack);
          }catch (Exception e){
            Logger.debug(this,"Can't load package "+classname); //$NON-NLS-1$
          }
          XmlTagParser.skipTo(xmlTok,"/PACKAGE");//skip
        } else{
          // An inline package is parsed recursively; the recursive call consumes tokens up to its
          // own /PACKAGE, so this loop resumes after it.
          LayoutPackage pack = new LayoutPackage(props.getProperty("name","NONAME"));//$NON-NLS-2$ //$NON-NLS-1$
          pack.initPackage2(xmlTok);
          addPackage(pack);
        }
      }
      if (tag.equals("MODULE")){//$NON-NLS-1$
        String stable = props.getProperty("stable");//$NON-NLS-1$
        String name = props.getProperty("name");//$NON-NLS-1$
        String classname = props.getProperty("class");//$NON-NLS-1$
        Logger.debug(this, "classname="+classname+" name="+name+" stable="+stable);//$NON-NLS-1$//$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-4$
        // A class that cannot be loaded drops the module. NoClassDefFoundError is an Error, not an
        // Exception, hence the separate catch.
        if (classname != null){
          try{
            Class.forName(classname);
          }catch (Exception e){
            //does not get loaded
            XmlTagParser.skipTo(xmlTok,"/MODULE");//skip
            continue;
          }
          catch (NoClassDefFoundError e){//catch for sure!
            //does not get loaded
            XmlTagParser.skipTo(xmlTok,"/MODULE");//skip
            continue;
          }
        }
        if (stable != null && !Boolean.valueOf(stable).booleanValue()){
          //will not regard nested stuff in this Tag
          XmlTagParser.skipTo(xmlTok,"/MODULE");//skip
          continue;
        }
        // Without a name attribute, the name is derived from the class name by addModuleName.
        if (name != null){
          putModuleName(name, classname);
        } else{
          addModuleName(classname);
        }
      }
    }
    Logger.debug(this, "<<<initPackage(XMLTok)");//$NON-NLS-1$
  }

  /**
   *
   * @return the Module, loaded on demand if necessary, or null if it cannot be loaded
   */
  public Module getModule(String moduleName){
    // Values are either Module instances or class name strings awaiting instantiation.
    Object o = modules.get(moduleName);
    if (o instanceof Module){
      return (Module)o;
    }
    if (o instanceof String){
      //load the module lazily on demand.
      try{
        String classname = (String)o;
        // On any failure the entry stays a string and null is returned, so a later call tries
        // again.
        Module m = (Module)Class.forName(classname).newInstance();
        modules.remove(o);
        modules.put(moduleName, m);
        return m;
      }catch (Exception e){
      }
    }
    return null;
  }

  public Cursor2 getModuleList(){
    return moduleList.cursor();
  }

  public Cursor2 getPackageList(){
    return packageList.cursor();
  }



  /**
   * @return the defined modules as a moduleName -> ModuleClass table.
   */
  public Hashtable getModuleTable(){
    return modules;
  }

  public String getName(){
    return packageName;
  }

  public void addModule(Module module){
    putModule(module.getModuleName(), module);
  }

  public void putModule(String moduleName, Module module){
    modules.put(moduleName, module);
    moduleList.add(moduleName);
    changeSupport.firePropertyChange("moduleList",null,null); //$NON-NLS-1$
  }

  /**
   * The ModuleName is determined from the given moduleClassName.
   * The moduleClassName must be accessible from the current Classloader.
   */
  public void addModuleName(String moduleClassName){
    // For "a.b.FooModule", p is 3 and the module name is "FooModule"; a name with no dot is used
    // whole.
    int p = moduleClassName.lastIndexOf('.');
    if(p < 0){
      putModuleName(moduleClassName, moduleClassName);
    }else{
      putModuleName(moduleClassName.substring(p+1,moduleClassName.length()),
                    moduleClassName);
    }
  }

  public void putModuleName(String moduleName, String moduleClassName){
    modules.put(moduleName, moduleClassName);
    moduleList.add(moduleName);
    changeSupport.firePropertyChange("moduleList",null,null); //$NON-NLS-1$
  }
  
  /**
   * The event is fired even when the name was not present.
   */
  public void removeModule(String moduleName){
    modules.remove(moduleName);
    moduleList.remove(moduleName);
    changeSupport.firePropertyChange("moduleList",null,null); //$NON-NLS-1$
  }

  public void addPackage(LayoutPackage pack){
    packageList.add(pack);
    changeSupport.firePropertyChange("packageList",null,null); //$NON-NLS-1$
  }

  public void removePackage(LayoutPackage pack){
    packageList.remove(pack);
    changeSupport.firePropertyChange("packageList",null,null); //$NON-NLS-1$
  }

  /**
   * A fresh builder is created on each call; populateMenu does the same but fills a menu supplied
   * by the caller.
   */
  public JMenu createMenu(ModuleVisitor mv){
    PackageMenuBuilder menuBuilder =
        new PackageMenuBuilder(this, mv);
    return menuBuilder.createMenu();
  }

  public void populateMenu(JMenu menu, ModuleVisitor mv){
    PackageMenuBuilder menuBuilder =
        new PackageMenuBuilder(this,mv);
    menuBuilder.populateMenu(menu);
  }

  public void printModules(){
    System.out.println("package "+getName()+": currently loaded modules:");//$NON-NLS-1$//$NON-NLS-2$
    // Keys cover both instantiated modules and those still held as class names.
    Enumeration e = modules.keys();
    String s;
    while (e.hasMoreElements()){
      s = (String)e.nextElement();
      System.out.println(" "+s);//$NON-NLS-1$
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener li){
    changeSupport.addPropertyChangeListener(li);
  }
  
  public synchronized void removePropertyChangeListener(PropertyChangeListener li){
    changeSupport.removePropertyChangeListener(li);
  }

}
