/*
 * Integration test of the backup REST endpoints. Exporting from this class's running application
 * must write exactly one file into its backup directory. Importing that file into a second,
 * freshly started application must then replace that application's root certificate with the first
 * one's. The backupFile field carries the exported file from testExport to testImport, and
 * dependsOnMethods makes TestNG run the import only after the export has passed.
 */
package org.jalrenor.access.server.rest.resource.system.backup;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.Certificate;

import org.jalrenor.access.AccessTestApplication;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.test.AccessITestBase;
import org.testng.Assert;
import org.testng.annotations.Test;

public class BackupResourceITest extends AccessITestBase {
    private File backupFile;

    @Test
    public void testExport() throws Exception {
        File backupDir = testApplication().context().getBean(AccessHome.class).getBackupDir();
        // The directory must start empty, so that a count of one after the export proves the
        // export wrote exactly one file.
        Assert.assertEquals(backupDir.list().length, 0);

        testApplication().rest()
                .post("/api/v1/system/backup/export")
                .defaultAdminAuth()
                .expectStatus(202)
                .execute();
        // This is checked straight after the 202 reply, so the test relies on the file already
        // being on disk when the export call returns.
        Assert.assertEquals(backupDir.list().length, 1);

        backupFile = backupDir.listFiles()[0];
    }

    @Test(dependsOnMethods = "testExport")
    public void testImport() throws Exception {
        // Make sure we have something to import
        Assert.assertTrue(backupFile.exists());

        // Start another access application, which has its own root certificate
        AccessTestApplication newTestApplication = startAccessApplication(new BackupResourceITest() {}.getClass());
        Certificate rootCertificateBefore = newTestApplication.context().getBean(CertificateService.class)
                .getRootCertificate();

        // Verify that the cert before is different from the original one
        Certificate rootCertificateOriginal = testApplication().context().getBean(CertificateService.class)
                .getRootCertificate();
        // If both applications started with the same root certificate, the final assertion could
        // pass without the import doing anything.
        Assert.assertNotEquals(rootCertificateBefore.getEncoded(), rootCertificateOriginal.getEncoded());

        // Copy the backup to the import file
        File importFile = newTestApplication.context().getBean(InternalAccessHome.class).getBootstrapBackupFile();
        // Files.copy is called without REPLACE_EXISTING, so it throws if the new application's
        // bootstrap backup file already exists.
        Files.copy(backupFile.toPath(), importFile.toPath());

        // Import
        newTestApplication.rest()
                .post("/api/v1/system/backup/import")
                .defaultAdminAuth()
                .expectOk()
                .execute();

        // Verify that the cert after is the same as the original
        Certificate rootCertificateAfter = newTestApplication.context().getBean(CertificateService.class)
                .getRootCertificate();
        // The certificates are compared by their encoded bytes rather than as objects, so equal
        // content counts as a match.
        Assert.assertEquals(rootCertificateAfter.getEncoded(), rootCertificateOriginal.getEncoded());
    }

}
