/*
 * Checks a certificate chain for revocation on the revocation manager's executor and finishes the
 * async operation with ERROR as soon as any revoker reports an X.509 certificate revoked, or with
 * OK otherwise. The start method only hands the operation to that executor, and run does the
 * checking. Certificates that are not X.509 are skipped, so an empty chain or a chain with no
 * X.509 certificates completes OK. Calling cancel completes the operation with CANCELLED.
 */
package async.channel.ssl;

import async.AsyncOp;
import async.AsyncStatus;

import common.revocation.CertRevocationManager;
import common.revocation.CertificateRevoker;
import common.revocation.CertificateRevokerFactory;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CertificateVerificationOp extends AsyncOp implements Runnable {
    private static final Logger log = Logger.getLogger(CertificateVerificationOp.class.getName());

    private final Certificate[] certs;
    private final CertRevocationManager crm;

    public CertificateVerificationOp(Certificate[] certs, CertRevocationManager crm) {
        this.certs = certs;
        this.crm = crm;
    }

    @Override
    public void start() {
        // run executes on the executor from the revocation manager, not on the caller's thread.
        executor().execute(this);
    }

    @Override
    public void run() {
        for (Certificate cert : certs) {
            if (cert instanceof X509Certificate) {
                X509Certificate xcert = (X509Certificate) cert;
                // The revoker list is fetched again for every X.509 certificate.
                List<CertificateRevoker> revokers = CertificateRevokerFactory.getRevokers(crm);
                // anyMatch stops at the first revoker that answers true, and one revoked
                // certificate ends the whole run, so later certificates are never checked.
                if (revokers.stream()
                        .anyMatch(cr -> cr.isRevoked(xcert))) {
                    log.log(Level.FINEST, "Certificate has been revoked {0}", xcert);
                    complete(AsyncStatus.ERROR);
                    return;
                }
            }
        }
        // Reached only when no X.509 certificate was reported revoked by any revoker.
        complete(AsyncStatus.OK);
    }

    @Override
    public Executor executor() {
        return crm.getExecutor();
    }
    
    @Override
    public void cancel() {
        complete(AsyncStatus.CANCELLED);
    }
}
