/*
 * Holds tween start values, a duration and an easing id timed against ParticleSystem.time, and
 * separately parses XML from a ByteStream into a MarkupNode tree with a SAX ElementHandler. start
 * records the current tick, and isRunning stays true until the clock passes startTick +
 * durationTicks. parse returns null on any parser setup, parse or IO failure.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class Tween {

    float startX;
    float startY;
    float endX;
    float endY;
    float offsetX;
    float offsetY;
    int durationTicks;
    int startTick;
    int easing;
    float speed;
    float scale;

    /**
     * The byte argument is ignored. With startTick and durationTicks both -1, isRunning is false
     * for any time of 0 or more.
     */
    Tween(byte b) {
        this.startX = 0.0f;
        this.startY = 0.0f;
        this.durationTicks = -1;
        this.startTick = -1;
        this.easing = 0;
        this.scale = 1.0f;
    }
    
    public Tween() {
    }

    public final void start(final float startX, final float startY, final int durationTicks, final int easing) {
        this.startX = startX;
        this.startY = startY;
        this.durationTicks = durationTicks;
        this.startTick = ParticleSystem.time;
        this.easing = easing;
    }

    public final boolean isRunning() {
        // The end is inclusive: with startTick 100 and durationTicks 10 it still runs at 110.
        return ParticleSystem.time <= this.startTick + this.durationTicks;
    }

    // Parses XML from ByteStream into a MarkupNode tree.
    public static MarkupNode parse(ByteStream byteStream) {
        // getSize() bytes are copied into an array so the SAX parser can read them as an
        // InputStream.
        byte[] bytes = new byte[byteStream.getSize()];
        byteStream.readBytes(bytes, byteStream.getSize());
        return parseStream(new ByteArrayInputStream(bytes));
    }

    private static MarkupNode parseStream(InputStream inputStream) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser;
        
        try {
            parser = factory.newSAXParser();
        } catch (ParserConfigurationException ex1) {
            return null;
        } catch (SAXException ex1) {
            return null;
        }
        ElementHandler handler = new ElementHandler();
        try {
            parser.parse(inputStream, handler);
            // The root is taken from the handler only after parse returns normally.
            return handler.root;
        } catch (SAXParseException ex1) {
            new StringBuffer().append("Failed to parse document (").append(ex1.getSystemId()).append(", ").append(ex1.getPublicId()).append(", ").append(ex1.getColumnNumber()).append(", ").append(ex1.getLineNumber()).toString();
        } catch (SAXException ex1) {
        } catch (IOException ex1) {
        }
        return null;
    }
}
