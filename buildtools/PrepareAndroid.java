import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the build, as Gradle's Android plugin would do it: unpacks the AARs that
 * Maven copied to target/aars and puts their classes on the class path (target/classes), jetifies
 * Glide 3 to androidx, links the app's and every library's resources with Debian's aapt (R sources
 * and target/resources.ap_), and tells Robolectric where they are.
 * Run by maven-antrun-plugin: java PrepareAndroid.java basedir targetdir
 */
public class PrepareAndroid {
    /**
     * Passed to aapt with -I, so the app's resources can refer to the platform's android:
     * resources.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * args[0] is the project base directory and args[1] is the target directory; a missing
     * argument ends the run with ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        File base = new File(args[0]);
        File target = new File(args[1]);
        File classes = new File(target, "classes");
        classes.mkdirs();

        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // listFiles returns null when target/aars does not exist; the next line turns that into an
        // empty array so the loop does nothing.
        File[] aars = new File(target, "aars").listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) aars = new File[0];
        // Sorting by path fixes the order of the -S directories and extra packages, which
        // listFiles does not guarantee.
        java.util.Arrays.sort(aars);
        for (File aar : aars) {
            // The AAR suffix is stripped for the directory name, e.g. lib-1.0.aar unpacks into
            // target/aar/lib-1.0.
            File dir = new File(target, "aar/" + aar.getName().replaceAll("\\.aar$", ""));
            // An existing directory means the AAR was unpacked on an earlier run, so unpacking and
            // copying classes are both skipped; only res and the package are collected again.
            if (!dir.isDirectory()) {
                unzip(aar, dir);
                File jar = new File(dir, "classes.jar");
                // Every jar is unpacked into the same classes directory with replace-existing, so
                // when two jars hold the same entry, the one unpacked last wins.
                if (jar.isFile()) unzip(jar, classes);
                File[] libs = new File(dir, "libs").listFiles((d, n) -> n.endsWith(".jar"));
                if (libs != null) for (File lib : libs) unzip(lib, classes);
            }
            File res = new File(dir, "res");
            String[] inRes = res.list();
            // File.list returns null when res is missing, so a missing or empty res directory is
            // not passed to aapt.
            boolean hasRes = inRes != null && inRes.length > 0;
            if (hasRes) resDirs.add(res.getPath());
            // A missing R.txt has length 0, so a package is added only for AARs that have
            // resources or a non-empty R.txt; aapt then generates an R class in that package too.
            if (hasRes || new File(dir, "R.txt").length() > 0) {
                packages.add(manifestPackage(new File(dir, "AndroidManifest.xml")));
            }
        }

        File glide = new File(target, "jetify/glide-3.7.0.jar");
        File jetified = new File(target, "jetify/glide-3.7.0-androidx.jar");
        // The jetified jar is made and unpacked into classes only when it is absent, so a cleaned
        // classes directory with an existing jetify output does not get Glide again.
        if (!jetified.isFile()) {
            // Builds a Jetifier processor from its default config and rewrites the single input
            // jar into the output jar named by the FileMapping.
            Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                    false, false, false, false, false, null)
                    .transform2(Collections.singleton(new FileMapping(glide, jetified)), true, false);
            unzip(jetified, classes);
        }

        // Output directory for the generated R sources (-J).
        File gen = new File(target, "generated-sources/r");
        gen.mkdirs();
        List<String> cmd = new ArrayList<>();
        // -f overwrites existing output and -m writes R files under package directories. With
        // several -S directories aapt gives the leftmost match priority, so the app's own
        // src/main/res wins over library resources, and --auto-add-overlay lets the later
        // directories add resources the app lacks.
        Collections.addAll(cmd, "aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", new File(base, "src/main/AndroidManifest.xml").getPath(),
                "-S", new File(base, "src/main/res").getPath());
        for (String res : resDirs) Collections.addAll(cmd, "-S", res);
        File assets = new File(base, "src/main/assets");
        // Assets are optional and passed only when the directory exists.
        if (assets.isDirectory()) Collections.addAll(cmd, "-A", assets.getPath());
        Collections.addAll(cmd, "-I", FRAMEWORK_RES, "-J", gen.getPath(),
                "-F", new File(target, "resources.ap_").getPath());
        // Packages are joined with ':', e.g. a.b and c.d become "a.b:c.d"; the flag is left out
        // when no library has resources.
        if (!packages.isEmpty()) Collections.addAll(cmd, "--extra-packages", String.join(":", packages));
        // inheritIO sends aapt's output to the build log; a non-zero exit throws, so no config is
        // written for a failed link.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app keeps its own Manifest class (src/main/java/jp/zalvano/kumatoku/Manifest.java).
        Files.deleteIfExists(new File(gen, "jp/zalvano/kumatoku/Manifest.java").toPath());

        // The file goes under test-classes at com/android/tools, so it is on the test class path
        // where Robolectric looks for it.
        File config = new File(target, "test-classes/com/android/tools/test_config.properties");
        config.getParentFile().mkdirs();
        // ISO-8859-1 matches the encoding Properties.load uses, and esc escapes the backslashes in
        // the paths.
        try (Writer w = Files.newBufferedWriter(config.toPath(), StandardCharsets.ISO_8859_1)) {
            w.write("android_resource_apk=" + esc(new File(target, "resources.ap_").getAbsolutePath()) + "\n");
            w.write("android_merged_manifest=" + esc(new File(base, "src/main/AndroidManifest.xml").getAbsolutePath()) + "\n");
            w.write("android_custom_package=jp.zalvano.kumatoku\n");
        }
    }

    /**
     * Properties treats a backslash as an escape, so each one is doubled, e.g. C:\t\r.ap_ becomes
     * C:\\t\\r.ap_.
     */
    static String esc(String path) {
        return path.replace("\\", "\\\\");
    }

    /**
     * Reads the manifest as text and returns the first package="..." value found anywhere in it;
     * it throws when there is none, which stops the build.
     */
    static String manifestPackage(File manifest) throws IOException {
        String xml = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    static void unzip(File zip, File to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directories are skipped because parents are created per file.
                // META-INF/MANIFEST.MF and the .SF/.RSA/.DSA signature files directly under
                // META-INF are skipped, so these files from the many jars are not copied into the
                // shared classes directory.
                if (e.isDirectory() || e.getName().matches("META-INF/(MANIFEST\\.MF|[^/]+\\.(SF|RSA|DSA))")) continue;
                File out = new File(to, e.getName());
                // Entries whose normalized path resolves outside the destination (e.g. via ../)
                // are skipped.
                if (!out.toPath().normalize().startsWith(to.toPath().normalize())) continue;
                out.getParentFile().mkdirs();
                // Files.copy reads the stream only up to the end of the current entry, so the loop
                // can move on to the next one.
                Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
