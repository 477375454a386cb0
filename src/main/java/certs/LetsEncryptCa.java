package certs;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import app.layout.DurationStore;

/**
 * The Let's Encrypt root certificate (ISRG Root X1): whether the device trusts it, and adding it
 * where the player administers the device.
 */
public final class LetsEncryptCa
{
    /** Library file holding the certificate (PEM or DER), delivered by the CMS. */
    public static final String CERTIFICATE_FILE = "isrgrootx1.pem";

    public final Context context;

    public LetsEncryptCa(Context context)
    {
        this.context = context;
    }

    /**
     * Whether ISRG Root X1 is in the device's certificate store (system or user added).
     */
    public static boolean isInstalled() throws Exception
    {
        KeyStore store = KeyStore.getInstance("AndroidCAStore");
        store.load(null, null);
        Enumeration<String> aliases = store.aliases();
        while (aliases.hasMoreElements())
        {
            Certificate certificate = store.getCertificate(aliases.nextElement());
            if (certificate instanceof X509Certificate
                    && ((X509Certificate) certificate).getSubjectX500Principal().getName().contains("CN=ISRG Root X1"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Installs the certificate from the library through this app's active device admin. Without
     * one, installing a root CA is not possible and this throws.
     */
    public void install() throws Exception
    {
        DevicePolicyManager policyManager = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = null;
        List<ComponentName> admins = (policyManager == null) ? null : policyManager.getActiveAdmins();
        if (admins != null)
        {
            for (ComponentName candidate : admins)
            {
                if (candidate.getPackageName().equals(this.context.getPackageName()))
                {
                    admin = candidate;
                    break;
                }
            }
        }

        if (admin == null)
        {
            throw new Exception("Installing a root CA needs a device-owner/system build");
        }

        File certificate = DurationStore.getFile(this.context, CERTIFICATE_FILE);
        if (!certificate.exists())
        {
            throw new Exception("The root CA file " + CERTIFICATE_FILE + " is not in the library");
        }

        if (!policyManager.installCaCert(admin, Files.readAllBytes(certificate.toPath())))
        {
            throw new Exception("The device refused the root CA");
        }
    }
}
