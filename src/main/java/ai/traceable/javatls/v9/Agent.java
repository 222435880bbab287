/*
 * Loads the properties file whose path arrives as agentArgs, hands them to a new Certification,
 * then has it judge the running JVM through the Instrumentation; isCertified's boolean result is
 * not used here.
 */
package ai.traceable.javatls.v9;

import ai.traceable.javatls.v9.certification.Certification;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.util.Properties;

/**
 * The agent's start: the JVM calls agentmain when the agent jar is loaded into it while running.
 * agentArgs is the path of the certification config; the verdict is logged by Certification.
 */
public class Agent {
    public static void agentmain(String agentArgs, Instrumentation instrumentation) throws IOException {
        Properties props = new Properties();
        // A missing or unreadable config file throws IOException out of agentmain before any
        // certification runs.
        try (InputStream in = new FileInputStream(agentArgs)) {
            props.load(in);
        }
        Certification certification = new Certification();
        // Config is parsed before isCertified, the same order the tests use.
        certification.parseConfig(props);
        certification.isCertified(instrumentation);
    }
}
