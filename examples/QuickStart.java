import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

import dalrarel.core.base.Node;
import dalrarel.graphio.GmlFormat;
import dalrarel.graphio.ImageIOWriter;
import dalrarel.tree.assistant.TreeLayouter;
import graph.animation.RealizedGraph;

/**
 * Builds a small tree, lays it out, and writes it as GML and as a PNG image.
 * Run from the project folder after building:
 * mvn -B -q package -DskipTests && java -cp target/classes examples/QuickStart.java
 */
public class QuickStart {
    public static void main(String[] args) throws Exception {
        RealizedGraph graph = new RealizedGraph();
        // Every node starts at the origin; the layouter below sets the real positions.
        Node root = graph.createLabeledNodeAt(0, 0, "root");
        String[] names = {"a", "b", "c"};
        for (int i = 0; i < names.length; i++) {
            Node child = graph.createLabeledNodeAt(0, 0, names[i]);
            graph.createEdge(root, child);
            // Each child gets two leaves, so the tree ends with 1 + 3 + 6 = 10 nodes and 9 edges.
            for (int j = 1; j <= 2; j++) {
                graph.createEdge(child, graph.createLabeledNodeAt(0, 0, names[i] + j));
            }
        }

        // The layout must run before writing, or both files show all nodes stacked at the origin.
        new TreeLayouter().doLayout(graph);

        File gml = new File("quickstart.gml");
        new GmlFormat().writeFile(graph, gml.getPath());
        File png = new File("quickstart.png");
        // next() throws NoSuchElementException if no PNG writer is registered.
        ImageWriter pngWriter = ImageIO.getImageWritersBySuffix("png").next();
        new ImageIOWriter(pngWriter).writeFile(graph, png.getPath());

        System.out.println(graph.nodeCount() + " nodes, " + graph.edgeCount() + " edges laid out");
        System.out.println("GML written to " + gml.getAbsolutePath());
        System.out.println("PNG written to " + png.getAbsolutePath());
    }
}
