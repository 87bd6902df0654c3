/*
 * Turns an XML file into a PDF in one call. The constructor only stores the three paths.
 * generatePDF applies the XSLT stylesheet to the XML and sends the resulting XSL-FO to FOP as SAX
 * events, and FOP writes PDF bytes to the output file. Any failure is printed to stderr and not
 * rethrown, so callers cannot tell that it failed.
 */
package belvenix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;

// Genera el informe PDF: transforma el XML con la hoja XSLT a XSL-FO y FOP lo convierte en PDF
public class XML2PDF {
    private String xmlFile, xsltFile, pdfFile;

    public XML2PDF (String xmlFile, String xsltFile, String pdfFile) {
        this.xmlFile = xmlFile;
        this.xsltFile = xsltFile;
        this.pdfFile = pdfFile;
    }

    public void generatePDF () {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(pdfFile))) {
            // The base URI is the working directory, so relative references in the FO output
            // resolve from where the program was started.
            FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI());
            Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, out);
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new File(xsltFile)));
            transformer.transform(new StreamSource(new File(xmlFile)), new SAXResult(fop.getDefaultHandler()));
        }
        catch (Exception e) {
            System.err.println("Error generando el informe: " + e);
            e.printStackTrace();
        }
    }
}
