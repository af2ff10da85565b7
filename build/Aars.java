// Build step run by Maven (exec-maven-plugin), which has no Android support: puts the classes of the
// copied AARs on the class paths and makes R and the resource apk with Debian's aapt from the app's
// resources and the AARs' resources.
// Usage: java build/Aars.java <target dir> <manifest> <app res dir> <framework-res.apk>

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Aars {
    /**
     * Builds one aapt command and grows it while walking the copied AARs: each AAR with resources
     * adds its own -S folder after the app's, and each AAR with a non-empty R.txt adds its package
     * to --extra-packages, so the single aapt run writes an R class for each of them. The
     * arguments must come in the order of the usage line.
     */
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        // -f overwrites earlier outputs, -m puts R.java under package folders inside -J, and
        // --auto-add-overlay lets later -S folders bring resources that the app's res does not
        // have.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", args[1], "-I", args[3], "-J", target.resolve("generated-sources/r").toString(),
                "-F", target.resolve("resources.ap_").toString(), "-S", args[2]));
        List<String> packages = new ArrayList<>();
        // Made up front so the -J folder exists even when no AAR is found.
        Files.createDirectories(target.resolve("generated-sources/r"));
        // Main AARs unpack their classes into target/classes and test AARs into
        // target/test-classes; the resources of both kinds go into the same aapt run. A kind whose
        // folder is absent is skipped.
        for (String[] kind : new String[][] {{"aars/main", "classes"}, {"aars/test", "test-classes"}}) {
            Path dir = target.resolve(kind[0]);
            if (!Files.isDirectory(dir)) continue;
            List<Path> aars;
            try (Stream<Path> s = Files.list(dir)) {
                // Sorted so the -S order and the package list do not depend on the order in which
                // the file system lists files.
                aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
            }
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path res = target.resolve("aar-res").resolve(name);
                // Only an AAR that had files under res/ gets a -S folder, so aapt never sees an
                // empty one; for example widget.aar gets aar-res/widget.
                if (unpack(aar, target.resolve(kind[1]), res)) aapt.addAll(List.of("-S", res.toString()));
                String pkg = rPackage(aar);
                if (pkg != null) packages.add(pkg);
            }
        }
        aapt.addAll(List.of("--extra-packages", String.join(":", packages)));
        // inheritIO shows aapt's messages in the build output, and a non-zero exit stops the step
        // with an exception.
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    /** Unzips classes.jar and libs/*.jar into classes and res/ into res; true when there was res. */
    static boolean unpack(Path aar, Path classes, Path res) throws IOException {
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : zip.stream().toList()) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            // Only .class and .kotlin_module entries are copied; the jar's
                            // manifest and its other files stay behind.
                            if (c.isDirectory() || !c.getName().matches(".*\\.(class|kotlin_module)")) continue;
                            Path out = classes.resolve(c.getName());
                            Files.createDirectories(out.getParent());
                            // Copying from the jar stream takes just the current entry; with
                            // REPLACE_EXISTING, a class that several jars or AARs share keeps the
                            // copy written last.
                            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (n.startsWith("res/") && !e.isDirectory()) {
                    hasRes = true;
                    // substring(4) drops the res/ prefix, so res/values/values.xml lands at
                    // values/values.xml under the res folder.
                    Path out = res.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        // XML is read as UTF-8 and passed through forAapt; images and other files
                        // are copied byte for byte.
                        if (n.endsWith(".xml")) {
                            Files.writeString(out, forAapt(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                        } else {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
        return hasRes;
    }

    /**
     * aapt v1 and its framework-res.apk (Android 10) predate a few things newer AARs use: the short
     * id form, two attributes, and the system widget radii and colours, which get plain values.
     */
    static String forAapt(String xml) {
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // (?s) lets .*? span lines, and the lazy match stops at the first </item>, so only that
        // one item is removed.
        xml = xml.replaceAll("(?s)<item name=\"android:clipToOutline\">.*?</item>", "");
        xml = xml.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
        xml = xml.replaceAll("\\s(android|app):lStar=\"[^\"]*\"", "");
        xml = xml.replace("@android:dimen/system_app_widget_background_radius", "16dp");
        xml = xml.replace("@android:dimen/system_app_widget_inner_radius", "8dp");
        return xml.replaceAll("@android:color/system_[a-z_0-9]+", "#FF808080");
    }

    /** The package of an AAR whose R.txt is not empty, else null. */
    static String rPackage(Path aar) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            ZipEntry r = zip.getEntry("R.txt");
            if (r == null || r.getSize() == 0) return null;
            // An AAR keeps its manifest as text, so a plain regex can take the first package
            // attribute from it.
            try (InputStream in = zip.getInputStream(zip.getEntry("AndroidManifest.xml"))) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                return m.find() ? m.group(1) : null;
            }
        }
    }
}
