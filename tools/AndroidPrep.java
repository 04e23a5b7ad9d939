/*
 * Sets up Robolectric's Android inputs in a fixed order. It first wipes target/android, then walks
 * the main and then the test scope's libraries in sorted file order. Each library's classes go
 * straight into that scope's output folder, while its resource folder, assets and package name
 * collect in the shared aapt command list, the assets folder and the pkgs set. aapt runs once
 * after every library is seen, and its R sources are then patched and compiled before the config
 * is written last.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/** Run by Maven from the project folder: unpacks the AARs in target/android-libs/{main,test} into
 *  target/(test-)classes, links the resources with Debian's aapt into target/android/resources.ap_,
 *  compiles the libraries' R classes and writes Robolectric's test_config.properties. */
public class AndroidPrep {
  /**
   * The app's own package: its generated R.java is neither patched nor compiled here, and
   * Robolectric gets it as android_custom_package.
   */
  static final String PKG = "com.lorreria.pdf.qjgjx";

  public static void main(String[] a) throws Exception {
    Path t = Paths.get("target").toAbsolutePath(), work = t.resolve("android"), gen = work.resolve("r");
    Path assets = work.resolve("assets"), apk = work.resolve("resources.ap_"), manifest = Paths.get("src/main/AndroidManifest.xml").toAbsolutePath();
    // Clearing the work folder first keeps extracted AARs and R sources from an earlier run out of
    // this aapt call and this compile.
    delete(work); Files.createDirectories(assets); Files.createDirectories(gen); Files.createDirectories(t.resolve("tmp"));
    // Because of --non-constant-id, aapt writes R fields as "public static int" without final,
    // which is the form the lStar pattern further down matches.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
        "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-J", gen.toString(), "-F", apk.toString(), "-A", assets.toString(), "-S", "src/main/res"));
    Set<String> pkgs = new TreeSet<>();
    for (String scope : List.of("main", "test")) {
      Path classes = t.resolve(scope.equals("main") ? "classes" : "test-classes");
      // Sorting makes the -S order and which same-named class file wins (the last one copied) the
      // same on every run.
      for (Path f : list(t.resolve("android-libs/" + scope))) {
        // For example, "core-1.9.0.aar" gives lib "core-1.9.0".
        String lib = f.getFileName().toString().replaceAll("\\.(aar|jar)$", "");
        if (f.toString().endsWith(".jar")) { unzip(f, classes, lib, true); continue; }
        Path aar = work.resolve("aar/" + lib);
        unzip(f, aar, lib, false);
        unzip(aar.resolve("classes.jar"), classes, lib, true);
        for (Path j : list(aar.resolve("libs"))) unzip(j, classes, lib, true);
        // Only an AAR holding at least one resource file is patched and added as an extra -S
        // folder.
        if (!files(aar.resolve("res")).isEmpty()) { fixRes(aar.resolve("res")); cmd.add("-S"); cmd.add(aar.resolve("res").toString()); }
        // Only a library with a non-empty R.txt gets its package listed for its own R class.
        if (Files.exists(aar.resolve("R.txt")) && Files.size(aar.resolve("R.txt")) > 0) pkgs.add(pkg(aar.resolve("AndroidManifest.xml")));
        for (Path x : files(aar.resolve("assets"))) {
          Path out = assets.resolve(aar.resolve("assets").relativize(x).toString());
          Files.createDirectories(out.getParent());
          Files.copy(x, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    // The sorted set drops duplicates, giving for example "androidx.appcompat:androidx.core".
    cmd.addAll(List.of("--extra-packages", String.join(":", pkgs)));
    if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);
    List<String> jc = new ArrayList<>(List.of("-d", t.resolve("classes").toString(), "-nowarn", "-proc:none", "-encoding", "UTF-8"));
    for (Path r : files(gen)) {
      if (r.endsWith(PKG.replace('.', '/') + "/R.java")) continue;
      // androidx.core reads R.styleable.X_android_lStar, an attribute that aapt's framework-res lacks
      String s = Files.readString(r);
      // The match stays ($0) and a copy follows it with the same indent: "public static int
      // ColorStateListItem_lStar = 4;" gains "public static int ColorStateListItem_android_lStar =
      // 4;".
      Files.writeString(r, s.replaceAll("(?m)^(\\s*)public static int (\\w+)_lStar = (\\d+);$", "$0\n$1public static int $2_android_lStar = $3;"));
      jc.add(r.toString());
    }
    // Any non-zero javac result stops the build; -proc:none turns off annotation processing for
    // these sources.
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, jc.toArray(new String[0])) != 0) throw new IllegalStateException("javac R");
    Path cfg = t.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk + "\nandroid_custom_package=" + PKG + "\n");
  }

  static String pkg(Path manifest) throws IOException {
    // Only the first package="..." match is used; with none, group(1) throws IllegalStateException
    // because find() failed.
    Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
    m.find();
    return m.group(1);
  }

  /** aapt v1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31) */
  static void fixRes(Path res) throws IOException {
    for (Path x : files(res)) {
      if (!x.toString().endsWith(".xml")) continue;
      // For example, <id name="x"/> becomes <item type="id" name="x"/>; lines declaring or setting
      // android:lStar are removed along with their line break, and an inline android:lStar="..."
      // is cut out together with its leading whitespace.
      String s = Files.readString(x), o = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
          .replaceAll("(?m)^.*<attr name=\"android:lStar\"\\s*/>.*\\R", "")
          .replaceAll("(?m)^.*<item name=\"android:lStar\">[^<]*</item>.*\\R", "")
          .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
      // Files that need no change are not rewritten.
      if (!o.equals(s)) Files.writeString(x, o);
    }
  }

  /** classesOnly: skips manifests and signatures, keeps each library's kotlin_module apart */
  static void unzip(Path zip, Path dest, String lib, boolean classesOnly) throws IOException {
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        String n = e.getName();
        // With classesOnly, the jar manifest and signature files directly under META-INF are
        // skipped, and every other entry is copied.
        if (e.isDirectory() || classesOnly && n.matches("META-INF/(MANIFEST\\.MF|[^/]+\\.(SF|RSA|DSA|EC))")) continue;
        // Libraries share one classes folder, so a module file would otherwise be overwritten:
        // "META-INF/core.kotlin_module" from lib "core-1.9.0" becomes
        // "META-INF/core-1.9.0_core.kotlin_module" (substring(9) drops "META-INF/").
        if (classesOnly && n.matches("META-INF/[^/]+\\.kotlin_module")) n = "META-INF/" + lib + "_" + n.substring(9);
        Path out = dest.resolve(n).normalize();
        // An entry whose normalized path leaves dest, such as "../x", is skipped.
        if (!out.startsWith(dest)) continue;
        Files.createDirectories(out.getParent());
        Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static List<Path> list(Path d) throws IOException {
    // A missing folder gives an empty list, so AARs without libs, res or assets need no special
    // case.
    if (!Files.isDirectory(d)) return List.of();
    try (Stream<Path> s = Files.list(d)) { return s.sorted().collect(Collectors.toList()); }
  }

  static List<Path> files(Path d) throws IOException {
    if (!Files.isDirectory(d)) return List.of();
    // Unlike list, this walks the whole tree and keeps regular files only.
    try (Stream<Path> s = Files.walk(d)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
  }

  static void delete(Path d) throws IOException {
    if (!Files.exists(d)) return;
    // Reverse order puts children ahead of their parent folders, so each folder is already empty
    // when it is deleted.
    try (Stream<Path> s = Files.walk(d)) { for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); }
  }
}
