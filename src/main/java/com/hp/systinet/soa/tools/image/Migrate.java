/*
 * Runs the image migration from the command line. A Spring context built from
 * migration-context.xml supplies every Migrator bean, and their recognized options are merged into
 * one parser. The single remaining argument must name an existing image directory. Each migrator
 * whose ImageDirectory sub-folder exists under that root gets init with the shared Options and
 * then migrate; any failure turns the exit code to 1, and later migrators still run.
 */
package com.hp.systinet.soa.tools.image;

import com.hp.systinet.soa.tools.image.migration.Migrator;

import java.io.File;
import java.util.Collection;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Migrates an image: runs each migrator whose image folder exists in the image.
 */
public class Migrate {

    /**
     * The parsed command line.
     */
    public static class Options {

        private final CommandLine commandLine;

        public Options(CommandLine commandLine) {
            this.commandLine = commandLine;
        }

        public CommandLine getCommandLine() {
            return commandLine;
        }
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * @return the exit code: 0 when every migrator succeeded
     */
    public static int run(String[] args) {
        // Try-with-resources closes the context on every return, including the usage error.
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("migration-context.xml")) {
            Collection<Migrator> migrators = context.getBeansOfType(Migrator.class).values();
            org.apache.commons.cli.Options cliOptions = new org.apache.commons.cli.Options();
            for (Migrator migrator : migrators) {
                for (Option option : migrator.getRecognizedOptions()) {
                    cliOptions.addOption(option);
                }
            }
            CommandLine commandLine;
            try {
                commandLine = new DefaultParser().parse(cliOptions, args);
            } catch (ParseException e) {
                // A parse error is not reported on its own; the null falls into the usage check
                // below.
                commandLine = null;
            }
            // For example, no argument, two arguments or a path to a plain file all print the
            // usage and return 1.
            if (commandLine == null || commandLine.getArgs().length != 1 || !new File(commandLine.getArgs()[0]).isDirectory()) {
                System.err.println("usage: java -jar customization-migration.jar <image-directory>");
                return 1;
            }
            File imageRoot = new File(commandLine.getArgs()[0]);
            Options options = new Options(commandLine);
            int exitCode = 0;
            for (Migrator migrator : migrators) {
                Migrator.ImageDirectory directory = migrator.getClass().getAnnotation(Migrator.ImageDirectory.class);
                // The folder is resolved against the image root; a migrator whose folder is
                // missing is skipped and leaves the exit code as it is.
                if (new File(imageRoot, directory.value()).isDirectory()) {
                    String name = migrator.getClass().getSimpleName();
                    System.out.println("Running " + name);
                    migrator.init(options);
                    boolean succeeded = migrator.migrate(imageRoot);
                    System.out.println(name + (succeeded ? " succeeded" : " failed"));
                    exitCode = succeeded ? exitCode : 1;
                }
            }
            return exitCode;
        }
    }
}
