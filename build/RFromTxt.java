/*
 * Build step: writes the R class that an AAR leaves out, from the R.txt it ships.
 * Usage: java RFromTxt.java PACKAGE R.txt OUTPUT_SOURCE_DIR
 * R.txt gives placeholder ids (0x0); each resource gets a distinct non-zero id here, while the
 * indices into a styleable array keep the values R.txt gives.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class RFromTxt {
    public static void main(String[] args) throws Exception {
        String pkg = args[0];
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        int nextId = 0x7f000001;
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            // Lines read: "int TYPE NAME VALUE" and "int[] styleable NAME { V, ... }".
            String[] parts = line.trim().split("\\s+", 4);
            if (parts.length < 4) continue;
            StringBuilder body = types.computeIfAbsent(parts[1], t -> new StringBuilder());
            String value;
            if (parts[0].equals("int[]")) {
                int count = parts[3].replaceAll("[{}\\s]", "").isEmpty() ? 0 : parts[3].split(",").length;
                StringBuilder ids = new StringBuilder();
                for (int i = 0; i < count; i++) ids.append(i == 0 ? "" : ", ").append(nextId++);
                value = "{ " + ids + " }";
            } else if (parts[1].equals("styleable")) {
                value = parts[3];
            } else {
                value = String.valueOf(nextId++);
            }
            body.append("        public static ").append(parts[0]).append(' ').append(parts[2])
                .append(" = ").append(value).append(";\n");
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, body) -> out.append("    public static final class ").append(type)
            .append(" {\n").append(body).append("    }\n"));
        out.append("}\n");
        Path file = Path.of(args[2], pkg.replace('.', '/'), "R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, out);
    }
}
