/*
 * Builds a Swing editor for a questionnaire stored as XML and produces a PDF report from it. The
 * file is parsed into a DOM Document and shown as an XMLTree; selecting a leaf looks up the
 * question element by id and shows a checkbox or a combo box for its answer. Saving writes the
 * answer attribute back into the DOM and serializes the whole Document to the current filename.
 * Report generation first saves, then hands that file and an XSLT template to XML2PDF. The
 * Document, the selected element and the filename are shared state that the menu, buttons and tree
 * selection all read and change.
 */
package belvenix;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Listens to its own tree selections and to every button and menu item it creates, so
 * actionPerformed tells sources apart by identity and by menu text.
 */
public class ISOFrame extends JFrame implements TreeSelectionListener, ActionListener {
    /**
     * Target path for every save and the input for report generation; it starts as the opened file
     * and changes on Abrir and Guardar como.
     */
    private String filename;
    private JTree tree;
    private JPanel configuration_rightpanel;
    private JTextField campo_de_texto;
    private JCheckBox checkbox;
    private JComboBox combo;
    private JButton savebutton, generatebutton, viewbutton;
    private JTextArea textarea;
    private JTextPane configuration_rightpanel_text;
    /**
     * The one DOM that the tree shows, that answer edits change in place, and that each save
     * writes out.
     */
    private Document document;
    private Node nds;
    /**
     * Question element of the last selected leaf; it stays null until a leaf is picked, and the
     * save button writes its answer attribute.
     */
    private Element nd;
    private JMenuBar menubar;
    /**
     * Starts empty so the view button does nothing until a report has been generated.
     */
    private String pdfname;

    /**
     * The items have Alt+A, Alt+S, Alt+G and Alt+E shortcuts, and actionPerformed matches them by
     * their label text, so changing a label here also requires changing the matching comparison
     * there.
     */
    public JMenuBar createMenuBar () {
        JMenuBar menubar = new JMenuBar();
        JMenu menu = new JMenu("Archivo");
        menu.setMnemonic(KeyEvent.VK_A);
        menu.getAccessibleContext().setAccessibleDescription("Menu para el manejo de los archivos");
        menubar.add(menu);
        
        JMenuItem menuItem = new JMenuItem("Abrir", KeyEvent.VK_A);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.ALT_MASK));
        menuItem.addActionListener(this);
        menuItem.getAccessibleContext().setAccessibleDescription("Menu Item");
        menu.add(menuItem);
        
        menuItem = new JMenuItem("Guardar", KeyEvent.VK_S);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.ALT_MASK));
        menuItem.addActionListener(this);
        menuItem.getAccessibleContext().setAccessibleDescription("Menu Item");
        menu.add(menuItem);
        
        menuItem = new JMenuItem("Guardar como ...", KeyEvent.VK_G);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, ActionEvent.ALT_MASK));
        menuItem.addActionListener(this);
        menuItem.getAccessibleContext().setAccessibleDescription("Menu Item");
        menu.add(menuItem);
        
        menuItem = new JMenuItem("Salir", KeyEvent.VK_E);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.ALT_MASK));
        menuItem.addActionListener(this);
        menuItem.getAccessibleContext().setAccessibleDescription("Menu Item");
        menu.add(menuItem);
        
        // Agrega menu al menubar
        menubar.add(menu);
        
        // Devuelve menubar
        return menubar;
    }

    public ISOFrame (String filename) {
        // Nombre del archivo con el que se abre y el nombre con el que se va a guardar
        this.filename = filename;
        pdfname = "";
        // The file is parsed under the name it was given before that name is replaced, so the
        // template is read but later saves go to the output file and leave the template unchanged.
        document = parseXmlFile(filename, false);
        if (this.filename.equalsIgnoreCase("template/iso_rat.xml"))
            this.filename = "./iso_rat_output.xml";
        
        // The tree is built from the parsed Document, so a parse failure (null) reaches XMLTree
        // here.
        tree = new XMLTree(document);
        tree.addTreeSelectionListener(this);
        // Crea el panel con tabs para la configuración de las preguntas y generación del informe
        JTabbedPane tabbedPane = new JTabbedPane();
        
        // Barras del menu
        menubar = createMenuBar();
        
        // Ventana principal
        JFrame frame = new JFrame("ISO 17799 Risk Analisys Tool");
        frame.setIconImage(new ImageIcon("images/belvenix.jpg").getImage());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setJMenuBar(menubar);
        
        // Paneles para la configuración y generación de informes
        JPanel configuration_mainpanel = new JPanel();
        configuration_rightpanel = new JPanel();
        JPanel reportpanel = new JPanel();
        
        // Botones y combo boxes para la configuración de las preguntas
        checkbox = new JCheckBox();
        // The answer controls and the save button stay hidden until valueChanged shows the ones
        // that fit the selected question type.
        checkbox.setVisible(false);
        combo = new JComboBox();
        combo.setVisible(false);
        savebutton = new JButton("Guardar");
        savebutton.setMaximumSize(new Dimension(30, 30));
        savebutton.setVisible(false);
        savebutton.addActionListener(this);
        configuration_rightpanel.setLayout(new BorderLayout());
        configuration_rightpanel.add(checkbox, BorderLayout.NORTH);
        configuration_rightpanel.add(combo, BorderLayout.NORTH);
        configuration_rightpanel.add(savebutton, BorderLayout.SOUTH);
        
        // Boton para la generación y visualización del informe
        generatebutton = new JButton("Generar Informe");
        generatebutton.addActionListener(this);
        reportpanel.add(generatebutton);
        viewbutton = new JButton("Visualizar Informe");
        viewbutton.addActionListener(this);
        reportpanel.add(viewbutton);
        
        // Agrega el tree y configuration_rightpanel al panel principal
        Container content = frame.getContentPane();
        configuration_mainpanel.add(new JScrollPane(tree));
        configuration_mainpanel.add(configuration_rightpanel);
        
        // Split panel para los tree y la configuracion de las preguntas
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setLeftComponent(configuration_mainpanel);
        splitPane.setRightComponent(configuration_rightpanel);
        tabbedPane.addTab("Configuración", null, splitPane);
        tabbedPane.addTab("Informe", null, reportpanel);
        
        // Agrega el tabbedPane al panel principal
        content.add(tabbedPane);
        
        // Hace visible la ventana principal
        frame.pack();
        frame.setVisible(true);
    }
  
    /**
     * Returns the parsed Document, or null after printing the error when the file can't be read or
     * parsed; callers must check for null.
     */
    public static Document parseXmlFile(String filename, boolean validating) {
        try {
            // Crea un factory de parser builder.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(validating);
            
            // Crea el parser builder.
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new File(filename));
            // Parse the xml source and return the result of document node type.
            return doc;
        }
        catch (SAXException e){ System.err.println("Error al leer el archivo " + filename + ": " + e); }
        catch (ParserConfigurationException e) { System.err.println("Error al leer el archivo " + filename + ": " + e); }
        catch (IOException e) { System.err.println("Error al leer el archivo " + filename + ": " + e); }
        return null;
    }

    /**
     * Serializes the whole DOM to the file with an identity transform, replacing its contents; a
     * failure is only printed, so the caller is not told.
     */
    private void writeXmlFile(Document doc, String filename) {
        try {
            Source source = new DOMSource(doc);
            File file = new File(filename);
            Result result = new StreamResult(file);

            // Write the DOM document to the file
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.transform(source, result);
        } 
        catch (TransformerConfigurationException e) { System.err.println("Error al guardar el archivo " + filename + ": " + e); } 
        catch (TransformerException e) { System.err.println("Error al guardar el archivo " + filename + ": " + e); }
    }

    /**
     * Parses XML from a stream instead of a path; any failure is printed with its stack trace and
     * gives null.
     */
    private Document createDocument(InputStream in) {
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document document = builder.parse(in);

            return document;
        } catch (Exception e) {
            String errorMessage = "Error loading the xml: " + e;
            System.err.println(errorMessage);
            e.printStackTrace();
            
            return null;
        }
    }

    // Manejo de eventos de los botones del menu
    public void actionPerformed (ActionEvent e) {
        // Button events are handled in this branch; every other source falls through to the menu
        // branch below.
        if (e.getSource() == savebutton || e.getSource() == viewbutton || e.getSource() == generatebutton) {
            // Editar pregunta en el archivo
            if (e.getSource() == savebutton && checkbox.isVisible()) {
                if (checkbox.isSelected()) 
                    nd.setAttribute("answer", "1");
                else
                    nd.setAttribute("answer", "0");
                writeXmlFile(document, this.filename);
            }
            if (e.getSource() == savebutton && combo.isVisible()) {
                // The selected combo item is stored as-is, so the answer is always one of the
                // strings split from the element's options.
                nd.setAttribute("answer", (String)combo.getSelectedItem());
                writeXmlFile(document, this.filename);
            }
            // Visualizar informe
            if (e.getSource() == viewbutton && !pdfname.isEmpty() && System.getProperty("os.name").equals("Linux")) {
                try {
                    Runtime.getRuntime().exec(new String[] {"evince", pdfname});
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // Generar informe
            if (e.getSource() == generatebutton) {
                // Saving first makes the converter read the answers as they are now, because
                // XML2PDF reads the file and not the in-memory DOM.
                writeXmlFile(document, this.filename);
                String[] extensions = {"pdf"};
                // The chosen PDF name is kept for the view button, and the XML on disk is rendered
                // through the fixed XSLT template.
                pdfname = ExtensionFileFilter.getFileName(".", "pdf Files", extensions, 1);
                XML2PDF xml2pdf = new XML2PDF(filename, "template/transform.xslt", pdfname);
                xml2pdf.generatePDF();
            }
        }
        else {
            // Any source that is not one of the three buttons is cast to a menu item and then
            // dispatched by its text.
            JMenuItem source = (JMenuItem)(e.getSource());
            if (source.getText().equalsIgnoreCase("Abrir")) {
                String[] extensions = {"xml", "tld"};
                // Si el usuario cancela o el archivo no se puede leer, sigue el documento abierto
                String chosen = ExtensionFileFilter.getFileName(".",  "XML Files", extensions, 0);
                // A null choice or a failed parse leaves the filename, the Document and the tree
                // as they were.
                Document opened = (chosen == null) ? null : parseXmlFile(chosen, false);
                if (opened != null) {
                    this.filename = chosen;
                    document = opened;
                    // Only the tree model is swapped, so the existing JTree and its selection
                    // listener stay in place; nd still points into the old Document until a new
                    // leaf is selected.
                    tree.setModel(new XMLTree(document).getModel());
                }
            }
            if (source.getText().equalsIgnoreCase("Guardar")) {
                writeXmlFile(document, this.filename);
            }
            if (source.getText().equalsIgnoreCase("Guardar como ...")) {
                String[] extensions = {"xml", "tld"};
                // On success the name is switched first, so this save and later plain Guardar
                // saves go to the new file.
                String chosen = ExtensionFileFilter.getFileName(".",  "XML Files", extensions, 1);
                if (chosen != null) {
                    this.filename = chosen;
                    writeXmlFile(document, this.filename);
                }
            }
            if (source.getText().equalsIgnoreCase("Salir"))
                System.exit(0);
        }
    }
    
    public void valueChanged(TreeSelectionEvent e) {
        // It can be null when the selection is cleared, and that case is ignored.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
        if(node == null) return;
        Object nodeInfo = node.getUserObject();
        if(node.isLeaf()) {
            // A leaf's user object is taken to be its display string, and inner nodes are ignored
            // because only leaves stand for questions.
            String text = (String)nodeInfo;
            // Los primeros 5 caracteres del texto de la hoja son el id de la pregunta
            String id = text.substring(0,5);
            // getElementById finds only elements whose ID-typed attribute matches, as the
            // document's DTD declares it.
            nd = document.getElementById(id);
            String questionText = nd.getAttribute("question");
            checkbox.setText(questionText);
            // Type 0 shows a yes/no checkbox and type 1 shows a combo box; any other value leaves
            // the controls as they were.
            switch (Integer.parseInt(nd.getAttribute("question_type"))) {
                // Choice "Yes" or "No"
                case 0:
                    checkbox.setVisible(true);
                    combo.setVisible(false);
                    savebutton.setVisible(true);
                    // The answer "1" checks the box and any other value leaves it unchecked, which
                    // matches the "1"/"0" values the save button writes.
                    if (nd.getAttribute("answer").equalsIgnoreCase("1")) {
                            configuration_rightpanel.add(checkbox);
                            checkbox.setSelected(true);
                    }
                    else {

                            configuration_rightpanel.add(checkbox);
                            checkbox.setSelected(false);
                    }
                    break;
                case 1:
                    checkbox.setVisible(false);
                    combo.setVisible(true);
                    savebutton.setVisible(true);
                    // The options attribute is a semicolon-separated list, so "Alto;Medio;Bajo"
                    // gives three combo items.
                    combo.setModel(new DefaultComboBoxModel(nd.getAttribute("options").split(";")));
                    // An answer that is not among the options leaves the combo's current selection
                    // in place.
                    combo.setSelectedItem(nd.getAttribute("answer"));
                    break;
            }
        }
    }

    /**
     * The first command-line argument, when present, names the XML file to open; otherwise the
     * bundled template is used, and the constructor redirects its saves to the output file.
     */
    public static void main (String[] args) {
        String filename;
        if (args.length > 0)
            filename = args[0];
        else {
            String[] extensions = {"xml", "tld"};
            filename = "template/iso_rat.xml";
            if (filename == null)
                filename = ExtensionFileFilter.getFileName(".",  "XML Files", extensions, 1);
        }
        new ISOFrame(filename);
    }
}
