/*
 * Drives the program end to end through its Swing window. Each test starts ISOFrame.main on the
 * event thread, finds components by type or button text, clicks them and answers file dialogs. It
 * then checks the result by parsing the saved XML again, reading the text of the generated PDF or
 * inspecting child processes. Every Swing access goes through onEdt, except the click in choose
 * that opens a modal dialog. cleanUp disposes all frames and removes the default output file after
 * each test, so the next start sees only its own window.
 */
package belvenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// Prueba los trabajos del programa a traves de la ventana de ISOFrame (necesita un display, p.ej. Xvfb)
class ISOFrameTest {
    /**
     * start() with no arguments loads TEMPLATE, and its saves are expected in OUTPUT in the
     * working directory, which is why cleanUp deletes OUTPUT.
     */
    static final String TEMPLATE = "template/iso_rat.xml", OUTPUT = "iso_rat_output.xml";
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so copies, PDFs and
     * chosen files never leak between tests.
     */
    @TempDir Path dir;
    JFrame frame;

    @AfterEach
    void cleanUp() throws Exception {
        close();
        Files.deleteIfExists(Path.of(OUTPUT));
    }

    /**
     * Disposed frames stay in Frame.getFrames but are no longer visible, which is what lets start
     * tell the new window from old ones.
     */
    void close() throws Exception {
        onEdt(() -> { for (Frame f : Frame.getFrames()) f.dispose(); return null; });
    }

    @Test
    void startsWithTemplateOrWithTheGivenFile() throws Exception {
        start();
        assertEquals("ISO 17799", root());
        JTabbedPane tabs = find(frame, JTabbedPane.class, null);
        assertEquals("Configuración", tabs.getTitleAt(0));
        assertEquals("Informe", tabs.getTitleAt(1));
        close();
        // Changing the root title gives a file whose tree root is distinguishable from the
        // template.
        start(copy("title=\"ISO 17799\"", "title=\"Otro\"").toString());
        assertEquals("Otro", root());
        String missing = dir.resolve("falta.xml").toString();
        // A missing file must make start throw and must report the path on stderr; the stderr
        // capture wraps the assertThrows.
        assertTrue(stderr(() -> assertThrows(Exception.class, () -> start(missing))).contains(missing));
    }

    @Test
    void selectingYesNoQuestionShowsItsAnswer() throws Exception {
        // Flips only 5.1.1's stored answer to 1, so its checkbox must come up ticked while 7.1.1
        // keeps 0 and stays unticked.
        start(copy("id=\"5.1.1\" question_type=\"0\" answer=\"0\"", "id=\"5.1.1\" question_type=\"0\" answer=\"1\"").toString());
        JCheckBox checkbox = select("5.1.1");
        assertTrue(checkbox.isVisible() && checkbox.isSelected());
        assertTrue(checkbox.getText().startsWith("¿Existe un documento"));
        assertTrue(find(frame, AbstractButton.class, "Guardar").isVisible());
        assertFalse(select("7.1.1").isSelected());
    }

    @Test
    void guardarWritesOutputAndKeepsTemplate() throws Exception {
        // The template is read before starting so the test can prove that saving never overwrote
        // it.
        String template = Files.readString(Path.of(TEMPLATE));
        start();
        answerYes("5.1.1");
        assertEquals("1", answer(OUTPUT, "5.1.1"));
        assertEquals(template, Files.readString(Path.of(TEMPLATE)));
        close();
        start(OUTPUT);
        assertTrue(select("5.1.1").isSelected());
    }

    @Test
    void abrirLoadsTheChosenFileAndLaterSavesGoThere() throws Exception {
        Path other = copy("title=\"ISO 17799\"", "title=\"Otro\"");
        start();
        choose(menu("Abrir"), other.toFile());
        assertEquals("Otro", root());
        answerYes("6.1.1");
        assertEquals("1", answer(other.toString(), "6.1.1"));
        // After Abrir, saves must go to the opened file, so OUTPUT must not appear.
        assertFalse(Files.exists(Path.of(OUTPUT)));
        // Cancelar o elegir un archivo mal formado deja el documento abierto
        choose(menu("Abrir"), null);
        choose(menu("Abrir"), Files.writeString(dir.resolve("mal.xml"), "<iso17799").toFile());
        assertEquals("Otro", root());
        answerYes("7.1.1");
        assertEquals("1", answer(other.toString(), "7.1.1"));
    }

    @Test
    void guardarComoWritesTheNewNameAndGuardarKeepsIt() throws Exception {
        // Replacing an empty string with an empty string leaves the text unchanged, giving a plain
        // copy of the template.
        Path first = copy("", ""), second = dir.resolve("second.xml");
        start(first.toString());
        choose(menu("Guardar como ..."), second.toFile());
        answerYes("7.1.1");
        assertEquals("1", answer(second.toString(), "7.1.1"));
        assertEquals("0", answer(first.toString(), "7.1.1"));
        // Deleting second and then cancelling Guardar como shows that a cancel keeps the earlier
        // name: Guardar recreates second.
        Files.delete(second);
        choose(menu("Guardar como ..."), null);
        onEdt(() -> { menu("Guardar").doClick(); return null; });
        assertEquals("1", answer(second.toString(), "7.1.1"));
        // The parent directory does not exist, so writing must fail, and the error on stderr must
        // name the path.
        File unwritable = dir.resolve("falta/x.xml").toFile();
        assertTrue(stderr(() -> { choose(menu("Guardar como ..."), unwritable); return null; }).contains(unwritable.getPath()));
    }

    @Test
    void choiceQuestionIsAnsweredWithTheChosenOption() throws Exception {
        start();
        select("5.1.2");
        JComboBox<?> combo = find(frame, JComboBox.class, null);
        assertTrue(combo.isVisible());
        assertEquals("Nunca", combo.getSelectedItem());
        assertEquals(3, combo.getItemCount());
        // Choosing and saving run in one event-thread task, so no other event can change the
        // selection in between.
        onEdt(() -> { combo.setSelectedItem("Anual"); find(frame, AbstractButton.class, "Guardar").doClick(); return null; });
        assertEquals("Anual", answer(OUTPUT, "5.1.2"));
        // Moving to another question and back checks that the combo reloads the saved choice.
        select("5.1.1");
        select("5.1.2");
        assertEquals("Anual", combo.getSelectedItem());
    }

    @Test
    void generarInformeWritesTheAnswersToThePdf() throws Exception {
        start();
        File pdf = report();
        String text = new PDFTextStripper().getText(Loader.loadPDF(pdf));
        assertTrue(text.contains("5. Política de seguridad"));
        assertTrue(text.contains("5.1.1 - ¿Existe un documento de política de seguridad aprobado por la dirección? Respuesta: Sí"));
        assertTrue(text.contains("5.1.2 - ¿Con qué frecuencia se revisa la política de seguridad? Respuesta: Nunca"));
        assertTrue(text.contains("6.1.1 - ¿La dirección apoya activamente la seguridad dentro de la organización? Respuesta: No"));
    }

    @Test
    void visualizarInformeOpensEvinceOnlyAfterAReport() throws Exception {
        start();
        onEdt(() -> { find(frame, AbstractButton.class, "Visualizar Informe").doClick(); return null; });
        // Before any report exists, the button must start no process.
        assertEquals(0, ProcessHandle.current().children().count());
        File pdf = report();
        onEdt(() -> { find(frame, AbstractButton.class, "Visualizar Informe").doClick(); return null; });
        // The first child of the test JVM is taken to be the viewer; it is polled up to 50 times
        // at 100 ms, about 5 s, because its command may not be reported yet.
        ProcessHandle evince = ProcessHandle.current().children().findFirst().orElseThrow();
        try {
            for (int i = 0; i < 50 && !evince.info().command().orElse("").endsWith("evince"); i++)
                Thread.sleep(100);
            assertTrue(evince.info().command().orElse("").endsWith("evince"));
            assertArrayEquals(new String[] {pdf.getPath()}, evince.info().arguments().orElseThrow());
        }
        finally {
            // Killing the viewer keeps it from outliving the test.
            evince.destroy();
        }
    }

    /**
     * Answers 5.1.1 with yes first, so the report has a Sí answer, then generates into the temp
     * directory and requires a non-empty file.
     */
    File report() throws Exception {
        answerYes("5.1.1");
        File pdf = dir.resolve("informe.pdf").toFile();
        choose(find(frame, AbstractButton.class, "Generar Informe"), pdf);
        assertTrue(pdf.length() > 0);
        return pdf;
    }

    /**
     * main runs on the event thread. If several frames are visible, the last one found is kept.
     */
    void start(String... args) throws Exception {
        onEdt(() -> { ISOFrame.main(args); return null; });
        for (Frame f : Frame.getFrames())
            if (f.isVisible())
                frame = (JFrame)f;
    }

    /**
     * Every occurrence of from in the template text is replaced, and the result is written to a
     * new temp file.
     */
    Path copy(String from, String to) throws Exception {
        Path file = Files.createTempFile(dir, "iso", ".xml");
        Files.writeString(file, Files.readString(Path.of(TEMPLATE)).replace(from, to));
        return file;
    }

    String root() throws Exception {
        return onEdt(() -> find(frame, JTree.class, null).getModel().getRoot().toString());
    }

    /**
     * Walks the tree leaves in order and selects each one whose label starts with id. It then
     * returns the first checkbox found in the frame, read inside the same task.
     */
    JCheckBox select(String id) throws Exception {
        return onEdt(() -> {
            JTree tree = find(frame, JTree.class, null);
            DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
            for (DefaultMutableTreeNode n = root.getFirstLeaf(); n != null; n = n.getNextLeaf())
                if (n.toString().startsWith(id))
                    tree.setSelectionPath(new TreePath(n.getPath()));
            return find(frame, JCheckBox.class, null);
        });
    }

    /**
     * Ticking and saving happen in one event-thread task.
     */
    void answerYes(String id) throws Exception {
        JCheckBox checkbox = select(id);
        onEdt(() -> { checkbox.setSelected(true); find(frame, AbstractButton.class, "Guardar").doClick(); return null; });
    }

    /**
     * Menu items live in the first menu's popup, not in the frame's component tree, so they are
     * searched there.
     */
    AbstractButton menu(String text) {
        return find(frame.getJMenuBar().getMenu(0).getPopupMenu(), AbstractButton.class, text);
    }

    // Pulsa el boton y contesta el dialogo de archivos con el archivo dado, o lo cancela si es null
    void choose(AbstractButton button, File file) throws Exception {
        // invokeLater and not onEdt, because the modal dialog would block invokeAndWait until it
        // closes, and this thread must stay free to answer it.
        SwingUtilities.invokeLater(button::doClick);
        AtomicReference<JFileChooser> chooser = new AtomicReference<>();
        // Polls up to 100 times at 100 ms, about 10 s, for a showing window other than the frame
        // that contains a JFileChooser.
        for (int i = 0; i < 100 && chooser.get() == null; i++) {
            Thread.sleep(100);
            onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w != frame && find(w, JFileChooser.class, null) != null)
                        chooser.set(find(w, JFileChooser.class, null));
                return null;
            });
        }
        onEdt(() -> {
            if (file == null)
                chooser.get().cancelSelection();
            else {
                chooser.get().setSelectedFile(file);
                chooser.get().approveSelection();
            }
            return null;
        });
        // An empty event-thread task flushes the queue once more, so work triggered by closing the
        // dialog has run before the test checks files.
        onEdt(() -> null);
    }

    // Lo que la tarea escribe en System.err
    static String stderr(Callable<?> task) throws Exception {
        PrintStream old = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush sends each println to the buffer at once, and the finally below restores the
        // old stream even when the task throws.
        System.setErr(new PrintStream(out, true));
        try {
            task.call();
        }
        finally {
            System.setErr(old);
        }
        return out.toString();
    }

    /**
     * Parses the file again on each call and returns the answer attribute of the first question
     * with that id, or null if no question has it.
     */
    String answer(String file, String id) {
        NodeList questions = ISOFrame.parseXmlFile(file, false).getElementsByTagName("question");
        for (int i = 0; i < questions.getLength(); i++)
            if (((Element)questions.item(i)).getAttribute("id").equals(id))
                return ((Element)questions.item(i)).getAttribute("answer");
        return null;
    }

    /**
     * Runs the task on the event dispatch thread and waits for it. future.get rethrows a failure
     * of the task wrapped in an ExecutionException. Calling this from the event thread itself
     * makes invokeAndWait throw an Error.
     */
    static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeAndWait(future);
        return future.get();
    }

    /**
     * Depth-first search returning the first match. A non-null text is compared through a cast to
     * AbstractButton, so text may only be given when type is a button type.
     */
    static <T> T find(Component c, Class<T> type, String text) {
        if (type.isInstance(c) && (text == null || text.equals(((AbstractButton)c).getText())))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container)c).getComponents()) {
                T found = find(child, type, text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
