/*
 * Turns certificate text into an X509Certificate and checks that it chains to one of the given
 * trusted certificates, using the JDK PKIX path builder. parseCertificate accepts either a PEM
 * block or bare base64. verifyCertificate takes a parsed certificate plus trust anchors and
 * optional intermediates. The two methods are independent and can be called in any order.
 */
package resto.security.ssl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/**
 * Разбор сертификатов X.509 и проверка цепочки сертификатов до доверенных корневых.
 */
public final class CertificateVerifier {

    private static final String BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String END = "-----END CERTIFICATE-----";

    private CertificateVerifier() {
    }

    /**
     * Сертификат в формате PEM (текст перед блоком сертификата пропускается) или DER в base64.
     */
    @NotNull
    public static X509Certificate parseCertificate(@NotNull String certificate) {
        try {
            int begin = certificate.indexOf(BEGIN);
            int end = certificate.indexOf(END);
            // Only when both markers exist and END follows BEGIN is the text between them used;
            // any text outside the markers is dropped. Otherwise the whole input is treated as
            // base64.
            String base64 = begin >= 0 && end > begin ? certificate.substring(begin + BEGIN.length(), end) : certificate;
            // The MIME decoder ignores line breaks and other characters outside the base64
            // alphabet, so wrapped PEM lines decode without being joined first.
            byte[] der = Base64.getMimeDecoder().decode(base64.trim().getBytes(StandardCharsets.US_ASCII));
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            // Any failure, from bad base64 to a payload that is not a certificate, is rethrown as
            // a RestoException.
            throw RestoException.wrap(e).format("Cannot parse certificate");
        }
    }

    /**
     * Строит и проверяет (PKIX) цепочку от сертификата до одного из доверенных.
     * Отзыв сертификатов не проверяется: списки отзыва недоступны без сети.
     *
     * @throws Exception если цепочку построить нельзя (недоверенный, просроченный сертификат и т.п.)
     */
    @NotNull
    public static PKIXCertPathBuilderResult verifyCertificate(@NotNull X509Certificate certificate,
                                                              @NotNull List<X509Certificate> trustedCerts,
                                                              @NotNull List<X509Certificate> intermediateCerts) throws Exception {
        // An empty trusted list makes the PKIXBuilderParameters constructor throw
        // InvalidAlgorithmParameterException.
        Set<TrustAnchor> anchors = new HashSet<>();
        for (X509Certificate trusted : trustedCerts) {
            anchors.add(new TrustAnchor(trusted, null));
        }
        X509CertSelector target = new X509CertSelector();
        // The selector names this exact certificate, so the path the builder finds must end at it.
        target.setCertificate(certificate);

        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
        // With revocation checking off, a revoked but otherwise valid certificate still passes.
        params.setRevocationEnabled(false);
        List<X509Certificate> chainCerts = new ArrayList<>(intermediateCerts);
        // The target goes into the store alongside the intermediates so the builder can find the
        // certificate the selector names.
        chainCerts.add(certificate);
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(chainCerts)));

        // build throws CertPathBuilderException when no valid path to an anchor exists; the cast
        // holds because the PKIX builder returns a PKIX result.
        return (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
    }
}
