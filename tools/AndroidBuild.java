/*
 * Build step (run by exec-maven-plugin at `initialize`, as `java AndroidBuild.java <basedir> <framework-res.apk>`):
 * unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}, puts their classes on the
 * class path (target/classes, test-only ones in target/test-classes), makes their res readable by Debian's
 * aapt 1, runs aapt over src/main/res and the libraries' res (app R.java with final ids, resources.ap_ for
 * Robolectric) and compiles one R class per library package with the ids aapt gave.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Drives the whole step from main, and main must run first because it sets target, which unpack
 * reads. Each AAR under target/aar becomes a Lib record whose dir, support flag and package feed
 * the later stages. The libraries are sorted by rank, and that order governs which copy of a
 * resource or attr format survives. copyRes, fixValues and collectAttrs share one growing set of
 * formatted attr names, so each library only sees what the app and earlier-ranked libraries
 * already claimed. The per-library layout renames are used twice: once when copying res, and again
 * when matching R.txt names to the ids aapt assigned.
 */
public class AndroidBuild {
    /**
     * Both paths are absolute, because base goes through toAbsolutePath and target is resolved
     * from it.
     */
    static Path base, target;

    /**
     * One unpacked AAR: name is the file name without .aar, pkg is the manifest package or null,
     * dir is target/aar-x/<name>, and support is true for names starting with com.android.support.
     */
    static class Lib {
        String name, pkg;
        Path dir;
        boolean support;
    }

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        target = base.resolve("target");
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));

        List<Lib> libs = new ArrayList<>();
        Set<String> mainNames = new HashSet<>();
        // Only main AARs go into libs; their file names are remembered so the same file in
        // aar/test is not unpacked a second time into test-classes.
        for (Path aar : list(target.resolve("aar/main"))) {
            mainNames.add(aar.getFileName().toString());
            libs.add(unpack(aar, classes));
        }
        for (Path aar : list(target.resolve("aar/test"))) {
            // Test-only AARs contribute classes only; they are kept out of libs, so their res and
            // R.txt are never processed.
            if (!mainNames.contains(aar.getFileName().toString())) unpack(aar, testClasses);
        }
        // Priority for aapt: the first -S wins. App, material, androidx appcompat, other androidx, support last.
        libs.sort(Comparator.comparingInt(AndroidBuild::rank).thenComparing(l -> l.name));

        // Prepare the res folders for aapt 1.
        Path resRoot = target.resolve("aar-res");
        // Rebuilt every run, so res copied from a library that has since been removed cannot
        // linger.
        deleteTree(resRoot);
        Set<String> attrsWithFormat = new HashSet<>();
        // Seeds the set with the app's formatted attrs (excluding android: ones), so library
        // redefinitions of those attrs lose their format.
        collectAttrs(base.resolve("src/main/res"), attrsWithFormat);
        Set<String> androidxLayouts = new HashSet<>();
        for (Lib l : libs) {
            // Collects layout stems of every non-support library; support layouts with the same
            // stem get renamed below.
            if (!l.support && Files.isDirectory(l.dir.resolve("res/layout")))
                for (Path p : list(l.dir.resolve("res/layout"))) androidxLayouts.add(stem(p));
        }
        List<String> resDirs = new ArrayList<>();
        Map<Lib, Map<String, String>> renames = new HashMap<>();
        for (Lib l : libs) {
            Path src = l.dir.resolve("res");
            if (!Files.isDirectory(src)) continue;
            Path dst = resRoot.resolve(l.name);
            Map<String, String> layoutRenames = new HashMap<>();
            if (l.support && Files.isDirectory(src.resolve("layout"))) {
                // Support and androidx ship layouts of one name naming different View classes.
                for (Path p : list(src.resolve("layout")))
                    if (androidxLayouts.contains(stem(p))) layoutRenames.put(stem(p), "support_" + stem(p));
            }
            renames.put(l, layoutRenames);
            // copyRes adds this library's formatted attrs to the shared set, so a later library
            // defining the same attr has its format stripped.
            copyRes(src, dst, layoutRenames, attrsWithFormat);
            resDirs.add(dst.toString());
        }

        // aapt: app R.java with final ids and the resource apk.
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path symbols = Files.createDirectories(target.resolve("aapt"));
        // The app's res is the first -S and so has highest priority; --auto-add-overlay lets later
        // -S dirs add resources that the app lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes, "-S", base.resolve("src/main/res").toString()));
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", symbols.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero aapt exit stops the build before any R.txt is read.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // One R class per library package, from its R.txt, with the ids aapt gave.
        Map<String, String> ids = new HashMap<>();
        // Lines look like "int layout foo 0x7f0b0001"; the key becomes "layout foo". Styleable
        // arrays keep their whole "{ ... }" initializer in f[3] because of the split limit of 4.
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) ids.put(f[1] + " " + f[2], f[3]);
        }
        Path libGen = target.resolve("aar-r");
        deleteTree(libGen);
        Map<String, Map<String, Map<String, String>>> byPkg = new TreeMap<>();
        for (Lib l : libs) {
            Path rtxt = l.dir.resolve("R.txt");
            // Skips libraries without a package, the app's own package (aapt already wrote its R),
            // and libraries that ship no R.txt.
            if (l.pkg == null || l.pkg.equals("com.melvotor.app") || !Files.exists(rtxt)) continue;
            // Libraries sharing a package merge into one R; a later library overwrites an entry
            // with the same type and name.
            Map<String, Map<String, String>> types = byPkg.computeIfAbsent(l.pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                // The id aapt actually assigned replaces the library's placeholder; if aapt has no
                // such entry, the library's own value is kept.
                String name = f[2], value = ids.getOrDefault(f[1] + " " + name, f[3]);
                // Example: a support library's layout foo was copied as support_foo, so its
                // R.layout.foo takes the id recorded under "layout support_foo".
                if (f[1].equals("layout") && renames.getOrDefault(l, Map.of()).containsKey(name))
                    value = ids.getOrDefault("layout " + renames.get(l).get(name), value);
                // The stored value is "<java type> <value>", for example "int 0x7f0b0001" or
                // "int[] { 0x..., 0x... }".
                types.computeIfAbsent(f[1], k -> new TreeMap<>()).put(name, f[0] + " " + value);
            }
        }
        List<File> sources = new ArrayList<>();
        for (Map.Entry<String, Map<String, Map<String, String>>> e : byPkg.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String>> t : e.getValue().entrySet()) {
                sb.append(" public static final class ").append(t.getKey()).append(" {\n");
                for (Map.Entry<String, String> f : t.getValue().entrySet()) {
                    String[] kv = f.getValue().split(" ", 2);
                    // Array fields are emitted as static but not final; scalar ids are emitted as
                    // static final int.
                    boolean array = kv[0].equals("int[]");
                    sb.append("  public static ").append(array ? "int[] " : "final int ").append(f.getKey())
                            .append(" = ").append(kv[1]).append(";\n");
                }
                sb.append(" }\n");
            }
            sb.append("}\n");
            Path file = libGen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb);
            sources.add(file.toFile());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            // Output goes to target/classes, next to the library classes unpacked there.
            boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "--release", "11", "-nowarn"),
                    null, fm.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) throw new IllegalStateException("library R classes failed to compile");
        }
    }

    /**
     * A lower rank sorts first. The androidx.appcompat check must come before the plain androidx
     * prefix, since both prefixes match those names.
     */
    static int rank(Lib l) {
        if (l.name.startsWith("com.google.android.material")) return 0;
        if (l.name.startsWith("androidx.appcompat")) return 1;
        if (l.name.startsWith("androidx")) return 2;
        if (!l.support) return 3;
        if (l.name.startsWith("com.android.support.appcompat")) return 4;
        return 5;
    }

    static Lib unpack(Path aar, Path classes) throws IOException {
        Lib l = new Lib();
        // For example, "foo.aar" gives the name "foo".
        l.name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        l.support = l.name.startsWith("com.android.support");
        l.dir = target.resolve("aar-x").resolve(l.name);
        // The .done stamp is written only after unzip completes, so an interrupted extraction is
        // deleted and redone on the next run.
        Path stamp = l.dir.resolve(".done");
        if (!Files.exists(stamp)) {
            deleteTree(l.dir);
            unzip(aar, l.dir);
            Files.writeString(stamp, "");
        }
        // A per-library marker in the classes dir means jars are re-extracted only after that dir
        // has been cleaned.
        Path marker = classes.resolve(".aar-" + l.name);
        if (!Files.exists(marker)) {
            if (Files.exists(l.dir.resolve("classes.jar"))) unzip(l.dir.resolve("classes.jar"), classes);
            for (Path jar : list(l.dir.resolve("libs"))) unzip(jar, classes);
            Files.writeString(marker, "");
        }
        Path manifest = l.dir.resolve("AndroidManifest.xml");
        if (Files.exists(manifest)) {
            // Takes the first package="..." in the raw manifest text, with no XML parsing.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            if (m.find()) l.pkg = m.group(1);
        }
        return l;
    }

    static void copyRes(Path src, Path dst, Map<String, String> layoutRenames, Set<String> attrsWithFormat)
            throws Exception {
        List<Path> files;
        try (Stream<Path> s = Files.walk(src)) {
            files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        Files.createDirectories(dst);
        Set<String> defined = new HashSet<>();
        for (Path f : files) {
            Path rel = src.relativize(f);
            // The folder is the first path component, such as layout-v21 or values; it is "" for
            // files lying directly in res.
            String folder = rel.getNameCount() > 1 ? rel.getName(0).toString() : "";
            String fileName = f.getFileName().toString();
            if (folder.startsWith("layout") && layoutRenames.containsKey(stem(f)))
                fileName = layoutRenames.get(stem(f)) + ".xml";
            Path out = dst.resolve(folder).resolve(fileName);
            Files.createDirectories(out.getParent());
            // Non-XML files such as images are copied byte for byte.
            if (!fileName.endsWith(".xml")) {
                Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String text = Files.readString(f);
            // Turns id references in layouts into declarations, so each id a layout uses is
            // created where it is used.
            if (folder.startsWith("layout")) text = text.replace("\"@id/", "\"@+id/");
            // Matches only when the name is followed by a quote or '<', so renaming foo leaves
            // @layout/foo_bar untouched.
            for (Map.Entry<String, String> r : layoutRenames.entrySet())
                text = text.replace("@layout/" + r.getKey() + "\"", "@layout/" + r.getValue() + "\"")
                        .replace("@layout/" + r.getKey() + "<", "@layout/" + r.getValue() + "<");
            // This library's new attr names are collected in defined and published only after all
            // its files, so its own files do not strip each other's formats.
            if (folder.startsWith("values")) text = fixValues(text, attrsWithFormat, defined);
            Files.writeString(out, text);
        }
        attrsWithFormat.addAll(defined);
    }

    /** aapt 1: ids as items, one format per attr (the first library wins), no formats on android: attrs. */
    static String fixValues(String text, Set<String> earlier, Set<String> defined) throws Exception {
        // Files with neither attr nor id elements are written back unparsed and unchanged.
        if (!text.contains("<attr") && !text.contains("<id ")) return text;
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        // Each <id name="x"/> becomes <item type="id" name="x"/> in the same position.
        for (Element id : elements(doc, "id")) {
            Element item = doc.createElement("item");
            item.setAttribute("type", "id");
            item.setAttribute("name", id.getAttribute("name"));
            id.getParentNode().replaceChild(item, id);
        }
        for (Element attr : elements(doc, "attr")) {
            String name = attr.getAttribute("name");
            // An attr counts as formatted if it has a format attribute or any enum or flag
            // children.
            boolean hasFormat = attr.hasAttribute("format") || attr.getElementsByTagName("enum").getLength() > 0
                    || attr.getElementsByTagName("flag").getLength() > 0;
            if (!hasFormat) continue;
            // A top-level attr already claimed is dropped. The same attr nested in a
            // declare-styleable is kept as a bare reference, with its format and children removed.
            if (earlier.contains(name) && attr.getParentNode() == doc.getDocumentElement()) {
                attr.getParentNode().removeChild(attr);
            } else if (name.startsWith("android:") || earlier.contains(name)) {
                attr.removeAttribute("format");
                while (attr.getFirstChild() != null) attr.removeChild(attr.getFirstChild());
            } else {
                // First formatted definition of a name not already claimed: record it so later
                // libraries yield to it.
                defined.add(name);
            }
        }
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    static void collectAttrs(Path res, Set<String> out) throws Exception {
        for (Path dir : list(res)) {
            if (!dir.getFileName().toString().startsWith("values")) continue;
            // The rewritten text is discarded; the call is used only for the names it adds to out.
            for (Path f : list(dir)) fixValues(Files.readString(f), new HashSet<>(), out);
        }
    }

    static List<Element> elements(Document doc, String tag) {
        // getElementsByTagName returns a live list, so it is copied before callers replace or
        // remove nodes, which would otherwise shift indices and skip elements.
        NodeList nl = doc.getElementsByTagName(tag);
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) out.add((Element) nl.item(i));
        return out;
    }

    static String stem(Path p) {
        return p.getFileName().toString().replaceAll("\\.xml$", "");
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory yields an empty list, so an absent aar/test, libs or layout folder
        // needs no special case.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    static void unzip(Path zip, Path dst) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dst.resolve(e.getName()).normalize();
                // Entries whose normalized path escapes dst, for example through "..", are
                // skipped.
                if (!out.startsWith(dst)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
