// Stand-in for the platform server (which commands the vehicles' devices and is not rebuilt):
// reads the multipart/form-data body of an upload request.
package stubs.platform;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

    /** One part of the body: its form name, its file name (null for a plain field) and its bytes. */
    static final class Part {
        final String name;
        final String fileName;
        final byte[] bytes;

        Part(String name, String fileName, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private Multipart() {
    }

    /** The parts of {@code body}; empty when the content type names no boundary. */
    static List<Part> parse(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        Matcher b = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!b.find())
            return parts;
        // ISO-8859-1 maps each byte to one char and back, so file bytes survive the split.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] chunks = text.split(Pattern.quote("--" + b.group(1)));
        for (int i = 1; i < chunks.length; i++) {
            String chunk = chunks[i];
            if (chunk.startsWith("--"))
                break;                                  // closing delimiter
            int headerEnd = chunk.indexOf("\r\n\r\n");
            if (headerEnd < 0)
                continue;
            String headers = new String(chunk.substring(0, headerEnd).getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8);
            String content = chunk.substring(headerEnd + 4);
            if (content.endsWith("\r\n"))
                content = content.substring(0, content.length() - 2);
            Matcher name = NAME.matcher(headers);
            Matcher file = FILE_NAME.matcher(headers);
            parts.add(new Part(name.find() ? name.group(1) : "", file.find() ? file.group(1) : null,
                    content.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return parts;
    }
}
