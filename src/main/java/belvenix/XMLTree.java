package belvenix;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// Arbol que muestra el cuestionario: las secciones con su titulo y las preguntas con su id y su texto
public class XMLTree extends JTree {

    public XMLTree (Document document) {
        super(new DefaultTreeModel(createNode(document.getDocumentElement())));
    }

    private static DefaultMutableTreeNode createNode (Element element) {
        String label;
        // Elements with an id are shown as questions; the others use their title, empty when they
        // have none.
        if (element.hasAttribute("id")) {
            // Marca el id como ID para que document.getElementById encuentre la pregunta sin DOCTYPE
            element.setIdAttribute("id", true);
            label = element.getAttribute("id") + " " + element.getAttribute("question");
        }
        else
            label = element.getAttribute("title");
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
        // Only element children become nodes, so text, comments and whitespace between tags are
        // skipped.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element)
                node.add(createNode((Element)child));
        }
        return node;
    }
}
