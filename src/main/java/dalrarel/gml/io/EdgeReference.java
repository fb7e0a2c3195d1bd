package dalrarel.gml.io;

/**
 * Refers to an edge by the paths of its source and target nodes and the id
 * of a representative edge.
 */
public final class EdgeReference
{
  private String sourcePath;
  private String targetPath;
  private int representative;

  public EdgeReference(String sourcePath, String targetPath)
  {
    // -1 means no representative. EdgeRefWriter then leaves out the attribute, and EdgeParser
    // reads it back as -1 on load.
    this(sourcePath, targetPath, -1);
  }
  
  public EdgeReference(String sourcePath, String targetPath, int representative)
  {
    this.sourcePath = sourcePath;
    this.targetPath = targetPath;
    this.representative = representative;
 }
  

  /**
   * @return Returns the sourcePath.
   */
  public String getSourcePath()
  {
    return sourcePath;
  }
  
  /**
   * @return Returns the targetPath.
   */
  public String getTargetPath()
  {
    return targetPath;
  }

  
  /**
   * @return Returns the representative.
   */
  public int getRepresentative()
  {
    return representative;
  }
}
