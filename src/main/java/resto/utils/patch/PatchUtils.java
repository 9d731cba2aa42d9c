/*
 * Logs one line for each classpath manifest whose main attributes include Patch-Comment, giving
 * the manifest URL and the comment. Manifests without the attribute are skipped silently.
 */
package resto.utils.patch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Manifest;

import resto.utils.log4j.RestoLogger;

/**
 * Сведения об установленных патчах: JAR патча несёт в манифесте атрибут {@value #PATCH_COMMENT_ATTRIBUTE}.
 */
public final class PatchUtils {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final String PATCH_COMMENT_ATTRIBUTE = "Patch-Comment";

    private PatchUtils() {
    }

    /**
     * Записать в лог комментарии всех патчей из classpath.
     */
    public static void logPatchComments() {
        try {
            // getResources returns every META-INF/MANIFEST.MF visible to this class loader, one
            // per JAR or directory, not just the first.
            final Enumeration<URL> manifests = PatchUtils.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                final URL url = manifests.nextElement();
                // Each stream is closed by try-with-resources. An IOException from any manifest
                // leaves the loop, so one warning is logged and the remaining manifests are not
                // read.
                try (InputStream in = url.openStream()) {
                    final String comment = new Manifest(in).getMainAttributes().getValue(PATCH_COMMENT_ATTRIBUTE);
                    if (comment != null) {
                        LOG.info.format("Patch installed: %s: %s", url, comment);
                    }
                }
            }
        } catch (IOException e) {
            LOG.warn.format(e, "Cannot read patch comments");
        }
    }
}
