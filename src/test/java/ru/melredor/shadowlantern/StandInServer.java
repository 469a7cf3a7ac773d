package ru.melredor.shadowlantern;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The stand-in home server of stubs/, started the way the README starts it, on free ports. */
final class StandInServer implements AutoCloseable {
    private final Process process;
    /** The ports it listens on, by listener: http, https, socks, proxy. */
    final Map<String, Integer> ports = new HashMap<>();

    StandInServer(File data, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/HomeServer.java", "0", data.getPath(), "--stdin"));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Run from the project's folder, it always finds stubs/tls/server.p12 and listens on https too.
        int expected = 2 + (int) Arrays.stream(options).filter(option -> option.equals("--socks") || option.equals("--proxy")).count();
        while (ports.size() < expected) {
            String line = output.readLine();
            if (line == null) throw new IllegalStateException("the stand-in server did not start");
            String[] words = line.split(" ");
            ports.put(words[1], Integer.parseInt(words[2]));
        }
    }

    /** The address the app's home-server setting takes. */
    String address() { return "http://127.0.0.1:" + ports.get("http"); }

    @Override public void close() throws Exception {
        process.getOutputStream().close();
        process.destroy();
        process.waitFor();
    }
}
