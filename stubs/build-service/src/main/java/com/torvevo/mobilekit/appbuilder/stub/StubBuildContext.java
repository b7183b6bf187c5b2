/*
 * Part of the build service stand-in (see BuildService): the BuildContext that it hands to
 * AndroidBuilder. Log lines are kept for the answer's android-log field, and the apk is signed
 * with the JDK's jarsigner.
 */
package com.torvevo.mobilekit.appbuilder.stub;

import com.torvevo.mobilekit.appbuilder.BuildContext;
import com.torvevo.mobilekit.appbuilder.BuildException;
import com.torvevo.mobilekit.appbuilder.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class StubBuildContext implements BuildContext {

    private final File targetDir;
    private final File tempDir;
    private final StringBuilder log = new StringBuilder();

    public StubBuildContext(final File targetDir, final File tempDir) {
        this.targetDir = targetDir;
        this.tempDir = tempDir;
    }

    @Override
    public File getTargetDir() {
        return targetDir;
    }

    @Override
    public File getTempDir() {
        return tempDir;
    }

    /**
     * No timestamp authority is reachable from here, so tsaURL is left unused and the signature
     * carries no timestamp.
     */
    @Override
    public void signJarFile(final File jar, final File keystore, final String storepass, final String keypass,
            final String alias, final String tsaURL) throws BuildException {
        File jarsigner = new File(System.getProperty("java.home"), "bin/jarsigner");
        try {
            Process process = new ProcessBuilder(jarsigner.getAbsolutePath(), "-keystore", keystore.getAbsolutePath(),
                    "-storepass", storepass, "-keypass", keypass, jar.getAbsolutePath(), alias)
                    .redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            IOUtils.copy(process.getInputStream(), output);
            if (process.waitFor() != 0) {
                throw new BuildException("jarsigner failed: " + output.toString().trim());
            }
            logInfo(output.toString().trim());
        } catch (IOException | InterruptedException e) {
            throw new BuildException(e);
        }
    }

    @Override
    public void logError(final Exception exception) {
        logError(exception.toString());
    }

    @Override
    public void logError(final String error) {
        log.append("ERROR: ").append(error).append('\n');
    }

    @Override
    public void logInfo(final String info) {
        log.append(info).append('\n');
    }

    public String getLog() {
        return log.toString();
    }
}
