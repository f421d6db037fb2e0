package org.evdevia.xdr.maven;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.acplt.oncrpc.apps.jrpcgen.JavaSourceGenerator;
import org.acplt.oncrpc.apps.jrpcgen.jrpcgen;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;

/**
 * Goal which generates Sources.
 *
 * @goal generate
 * 
 * @phase generate-sources
 */
public class GenSourcesMojo  extends AbstractMojo {
    /**
     * Location of the output files.
     * 
     * @parameter property="project.build.directory"
     * @required
     */
    private File outputDirectory;

    /**
     * Where are the *.x? Files located?
     * 
     * @parameter property="project.basedir/src/main/rpcgen"
     */
    private File sourceDirectory;
    
    /**
     * Name of source file in $(sourceDirectory) to generate code.
     * 
     * @parameter property="$(sourceDirectory)/source.x"
     * @required
     */
    private String sourceFile;

    /**
     * Sets the package for the generated classes
     * 
     * @parameter property="generate.sources.packagename"
     * @required
     */
    private String packageName;

    /**
     * Generate verbose output. Default is not to do so.
     * 
     * @parameter property="generate.sources.verbose"
     */
    private boolean verbose = false;

    /**
     * Don't generate old style sun backup files. Default false.
     * 
     * @parameter property="generate.sources.nobackup"
     */
    private boolean nobackup = false;

    /**
     * Name of the visitor pattern interface.
     * 
     * @parameter property="generate.sources.visitorname"
     */
    private String visitorName = null;
    
    /**
     * Name of the super class for all generated classes.
     * 
     * @parameter property="generate.sources.superclassname"
     */
    private String superClassName = null;

    /**
     * Generate code to use reflection in the visitor
     * 
     * @parameter property="generate.sources.visitorusesreflection" default-value="true"
     * @required
     */
    private boolean visitorUsesReflection;

    /**
     * Generate one class for all union types.
     * 
     * @parameter property="generate.sources.unionasSingleClass" default-value="false"
     * @required
     */
    private boolean unionAsSingleClass;

    /**
     * Use XdrStreamEncoder/XdrStreamDecoder (XdrStreamCodable) when generating XDR de/serialization.
     * 
     * @parameter property="generate.sources.useXdrStream" default-value="true"
     * @required
     */
    private boolean useXdrStream;
    
    /**
     * Java type to use for XDR enumerations. This is normally one of "java.lang.Integer", "java.lang.Byte" or "java.lang.Short".
     * 
     * @parameter property="generate.sources.enumType" default-value="java.lang.Integer"
     * @required
     */
    private String enumType;

    /**
     * Additional imports to add.
     * 
     * @parameter property="generate.additionalImports"
     */
    private String additionalImports;
    
    /**
     * 
     * @parameter property="project"
     * @required
     */
    private MavenProject project;

    
    
    
    /**
     * Runs the generator once over a single .x file; any check failure or generator error ends the
     * build with MojoExecutionException.
     */
    public void execute() throws MojoExecutionException, MojoFailureException {
        Log log = getLog();
        log.info("start executing 'GenSourcesMojo':");
        log.info("    packageName            = [" + packageName + "].");
        log.info("    outputDirectory        = [" + outputDirectory.getPath() + "].");
        log.info("    filename               = [" + sourceFile + "].");
        log.info("    sourceDirectory        = [" + sourceDirectory.getPath() + "].");
        log.info("    verbose                = [" + verbose + "].");
        log.info("    nobackup               = [" + nobackup + "].");
        log.info("    visitorName            = [" + visitorName + "].");
        log.info("    superClassName         = [" + superClassName + "].");
        log.info("    visitorUsesReflection  = [" + visitorUsesReflection + "].");
        log.info("    unionAsSingleClass     = [" + unionAsSingleClass + "].");
        log.info("    useXdrStream           = [" + useXdrStream + "].");
        log.info("    enumType               = [" + enumType + "].");
        log.info("");
        JavaSourceGenerator generator = new JavaSourceGenerator();
        // The generator's log is a static field, so it is set here before any generator call can
        // write to it; the last mojo to run in the JVM owns it.
        JavaSourceGenerator.log = log;

        // A relative sourceFile is resolved against sourceDirectory; an absolute one is used as it
        // stands.
        final File x = new File(sourceDirectory, sourceFile);
        // isFile rejects both a missing path and a directory, so a directory name fails here
        // rather than in the parser.
        if (!x.isFile()) {
            String msg = "File [" + x.getPath() + "] doesn't exist.";
            log.error(msg);
            throw new MojoExecutionException(msg);
        }
        if (!x.canRead()) {
            String msg = "File [" + x.getPath() + "] can't be read.";
            log.error(msg);
            throw new MojoExecutionException(msg);
        }

        // mkdirs creates any missing parents too; an existing path is accepted without checking
        // that it is a directory.
        if (!outputDirectory.exists()) {
            boolean ok = outputDirectory.mkdirs();
            if (!ok) {
                String msg = "Can't create output directory [" + outputDirectory.getPath() + "].";
                log.error(msg);
                throw new MojoExecutionException(msg);
            }
            log.info("Output directory [" + outputDirectory.getPath() + "] created.");
        }
        log.info("Will use [" + x.getPath() + "] for input ...");
        // make the generated sources part of the compile step
        project.addCompileSourceRoot(outputDirectory.getPath());
        
        // Fallback used when the properties resource cannot be loaded, so generation still goes
        // ahead with a generic version string.
        String versionString = "xdr-plugin";
        Properties pluginProps = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/org/evdevia/xdr/plugin.properties")) {
            // If the resource is absent, getResourceAsStream yields null and Properties.load
            // throws a NullPointerException, which this catch does not handle. A key missing from
            // the file shows up as "null" in the version string.
            pluginProps.load(in);
            versionString = pluginProps.getProperty("plugin.groupId") + ":" + pluginProps.getProperty("plugin.artifactId") + " Version " + pluginProps.getProperty("plugin.version");
        }
        catch (IOException e1) {
            log.error("Can't read plugin.properties:" + e1.getMessage(), e1);
        }
        generator.setVersionString(versionString);
        generator.setPackageName(packageName);
        // Bean accessors and Serializable are always switched on; no parameter controls them.
        generator.setMakeBean(true);
        generator.setMakeSerializable(true);
        generator.setVisitorName(visitorName);
        generator.setVisitorUsesReflection(visitorUsesReflection);
        generator.setSuperClassName(superClassName);
        generator.setDestinationDir(outputDirectory);
        // This static debug flag is always set, whatever the verbose parameter says.
        jrpcgen.debug = true;
        generator.setVerbose(verbose);
        generator.setNoBackups(nobackup);
        generator.setXFile(x);
        
        generator.setOneClassForUnions(unionAsSingleClass);
        generator.setUseXdrStream(useXdrStream);
        generator.setEnumType(enumType);
        
        // additionalImports is a comma-separated list, e.g. " java.util.Map, ,java.io.File" gives
        // the two entries "java.util.Map" and "java.io.File". Surrounding blanks are trimmed and
        // empty entries are dropped.
        if (additionalImports != null && additionalImports.length() > 0) {
            String[] parts = additionalImports.split(",");
            // split never returns null, and on a non-empty string it returns at least one element,
            // so this test always holds; a list that ends up empty after trimming is still passed
            // on.
            if (parts != null && parts.length > 0) {
                List<String> imports = new Vector<String>(parts.length);
                for(String part : parts) {
                    part = part.trim();
                    if (part != null && part.length() > 0)
                        imports.add(part);
                }
                generator.setAdditionalImports(imports);
            }
        }
        
        // Parsing is done last, after every setter above, so it sees the full configuration.
        try {
            generator.doParse();
        }
        catch (FileNotFoundException e) {
            log.error("FileNotFoundException in generator: ", e);
            throw new MojoExecutionException("FileNotFoundException in generator: ", e);
        }
        catch (Exception e) {
            log.error("Exception in generator: ", e);
            throw new MojoExecutionException("Exception in generator: ", e);
        }
    }

    /**
     * Accessor pair for the unionAsSingleClass parameter.
     */
    public boolean isUnionAsSingleClass() {
        return unionAsSingleClass;
    }

    public void setUnionAsSingleClass(boolean unionAsSingleClass) {
        this.unionAsSingleClass = unionAsSingleClass;
    }
}
