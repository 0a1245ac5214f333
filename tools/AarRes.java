/*
 * Runs in one pass per call: main first loads the framework resource names from the dump file,
 * since every later check reads them. For each AAR it then collects that AAR's macros, skips its
 * folders for API 30 and up, and sends each XML file through rewrite; rewrite parses the file,
 * cleans it recursively and serializes it. Other files are copied unchanged. Cleaning fills
 * compatAttrs as it goes, so the zz-compat file can only be written after every AAR is done.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Build tool: copies each unpacked AAR's res/ so that Debian's aapt2 (Android 10) links it against
 * framework-res API 29.
 * - {@code <macro>} values are inlined and the macros dropped;
 * - folders for API 30 and up are dropped;
 * - style items, XML attributes and values that name android resources API 29 lacks are dropped;
 * - a styleable {@code <attr name="android:x"/>} that API 29 lacks becomes {@code android_x}, so
 *   its R.styleable field keeps its name; those attrs are declared in zz-compat.
 * Usage: java AarRes.java target/aar target/framework-res.txt target/aar-res
 */
public class AarRes {
    /**
     * Captures "type/name" from indented dump lines whose resource id begins 0x01, e.g. "
     * resource 0x01xxxxxx attr/foo" yields "attr/foo".
     */
    static final Pattern FRAMEWORK = Pattern.compile("^\\s+resource 0x01[0-9a-f]{6} ([a-z-]+/[A-Za-z0-9_.]+)");
    /**
     * Group 1 is the type and is absent when no "type/" follows the prefix, as in "?android:foo";
     * group 2 is the name.
     */
    static final Pattern ANDROID_REF = Pattern.compile("[@?]android:(?:([a-z-]+)/)?([A-Za-z0-9_.]+)");
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_]+)");
    /**
     * The qualifier must end at a dash or the end of the name, so "values-v31" yields 31 and
     * "drawable-v21-night" yields 21.
     */
    static final Pattern API_LEVEL = Pattern.compile("-v(\\d+)(?:-|$)");

    static final Set<String> framework = new HashSet<>();
    /**
     * A sorted set, so each renamed attr is declared once and the output order is stable.
     */
    static final Set<String> compatAttrs = new TreeSet<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            Matcher m = FRAMEWORK.matcher(line);
            if (m.find()) framework.add(m.group(1));
        }
        File out = new File(args[2]);
        File[] aars = new File(args[0]).listFiles();
        for (File aar : aars) {
            File res = new File(aar, "res");
            if (!res.isDirectory()) continue;
            // Macros are gathered per AAR, so a macro defined in another AAR stays unresolved
            // here.
            Map<String, String> macros = readMacros(res);
            for (File folder : res.listFiles()) {
                Matcher api = API_LEVEL.matcher(folder.getName());
                // Folders with no -v qualifier, or one below 30, are kept: "values-v29" is copied
                // and "values-v30" is skipped.
                if (api.find() && Integer.parseInt(api.group(1)) >= 30) continue;
                File target = new File(out, aar.getName() + "/" + folder.getName());
                target.mkdirs();
                for (File file : folder.listFiles()) {
                    File dest = new File(target, file.getName());
                    // Existing files are replaced, so a rerun into the same output tree overwrites
                    // earlier results.
                    if (file.getName().endsWith(".xml")) rewrite(file, dest, macros);
                    else Files.copy(file.toPath(), dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Written even when no attr was renamed, giving an empty resources file.
        File compat = new File(out, "zz-compat/values");
        compat.mkdirs();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String attr : compatAttrs) {
            // A union of formats lets the renamed attr accept any kind of value.
            sb.append("    <attr name=\"").append(attr).append("\" format=\"float|dimension|color|reference|string|integer|boolean\"/>\n");
        }
        Files.writeString(new File(compat, "attrs.xml").toPath(), sb.append("</resources>\n"));
    }

    static Map<String, String> readMacros(File res) throws Exception {
        Map<String, String> macros = new HashMap<>();
        for (File folder : res.listFiles()) {
            // Only top-level children of values* files are read; a later duplicate name overwrites
            // an earlier one.
            if (!folder.getName().startsWith("values")) continue;
            for (File file : folder.listFiles()) {
                Document doc = parse(file);
                for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element e && e.getTagName().equals("macro")) {
                        macros.put(e.getAttribute("name"), e.getTextContent().trim());
                    }
                }
            }
        }
        return macros;
    }

    static Document parse(File file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespaces, "android:x" stays one plain name, which is what the prefix checks in
        // clean compare.
        f.setNamespaceAware(false);
        return f.newDocumentBuilder().parse(file);
    }

    static void rewrite(File in, File out, Map<String, String> macros) throws Exception {
        Document doc = parse(in);
        clean(doc.getDocumentElement(), macros);
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(doc), new StreamResult(out));
    }

    /** Cleans an element; returns false when the element itself is to be removed. */
    static boolean clean(Element e, Map<String, String> macros) {
        String tag = e.getTagName();
        if (tag.equals("macro")) return false;
        String name = e.getAttribute("name");
        // substring(8) strips "android:"; the remaining name is looked up as an attr in the
        // framework set.
        if (name.startsWith("android:") && !framework.contains("attr/" + name.substring(8))) {
            // Attr declarations are renamed and kept; any other element with such a name, for
            // example a style item, is removed.
            if (tag.equals("attr")) {
                String compat = "android_" + name.substring(8);
                e.setAttribute("name", compat);
                compatAttrs.add(compat);
            } else {
                return false;
            }
        }
        NamedNodeMap attrs = e.getAttributes();
        // Names are collected first and removed afterwards, because removing an attribute while
        // indexing the map would shift the later indices.
        List<String> drop = new ArrayList<>();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String an = a.getName();
            if (an.startsWith("android:") && !framework.contains("attr/" + an.substring(8))) {
                drop.add(an);
                continue;
            }
            String v = inlineMacros(a.getValue(), macros);
            // Only the attribute goes when its inlined value names an unknown android resource;
            // the element stays.
            if (!knownAndroidRefs(v)) drop.add(an);
            else a.setValue(v);
        }
        for (String an : drop) e.removeAttribute(an);
        // Child elements are removed after the walk, since detaching one mid-loop would break
        // getNextSibling.
        List<Node> remove = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) {
                if (!clean(child, macros)) remove.add(child);
            } else if (n.getNodeType() == Node.TEXT_NODE) {
                String v = inlineMacros(n.getNodeValue(), macros);
                // A text node naming an unknown resource removes the whole parent element, e.g. an
                // item whose text is "@android:color/foo" when foo is missing.
                if (!knownAndroidRefs(v)) return false;
                n.setNodeValue(v);
            }
        }
        for (Node n : remove) e.removeChild(n);
        return true;
    }

    static String inlineMacros(String value, Map<String, String> macros) {
        // At most five rounds, so a macro whose value names another macro is expanded; unknown
        // macro names are left as written.
        for (int i = 0; i < 5 && value.contains("@macro/"); i++) {
            Matcher m = MACRO_REF.matcher(value);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            m.appendTail(sb);
            value = sb.toString();
        }
        return value;
    }

    static boolean knownAndroidRefs(String value) {
        Matcher m = ANDROID_REF.matcher(value);
        while (m.find()) {
            // A reference with no type is checked as an attr, so "?android:foo" looks up
            // "attr/foo".
            String type = m.group(1) == null ? "attr" : m.group(1);
            // One unknown reference fails the whole value; a value with no android reference
            // passes.
            if (!framework.contains(type + "/" + m.group(2))) return false;
        }
        return true;
    }
}
