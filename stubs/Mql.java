/*
 * Stand-in for the 3DSpace server's mql command line (not the maker's code): runs MQL commands on one session.
 */
import com.matrixone.apps.domain.util.MqlUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

/**
 * Reads MQL commands from the file named by the first argument, or from standard input: one a line or
 * ended by ";", "#" starting a comment line. Prints each non-empty result, "Error: MESSAGE" for a command
 * that fails, and exits 1 when any command failed.
 */
public class Mql {
    public static void main(String[] args) throws IOException {
        Context context = new Context("");
        context.setUser("creator");
        context.connect();
        boolean failed = false;
        try (BufferedReader in = new BufferedReader(args.length == 0 ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
                : new FileReader(args[0], StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                if (line.trim().startsWith("#")) {
                    continue;
                }
                for (String command : commands(line)) {
                    try {
                        String result = MqlUtil.mqlCommand(context, command);
                        if (!result.isEmpty()) {
                            System.out.println(result);
                        }
                    } catch (Exception e) {
                        System.out.println("Error: " + e.getMessage());
                        failed = true;
                    }
                }
            }
        }
        if (failed) {
            System.exit(1);
        }
    }

    /** The commands of a line, split on the ";" outside quotes. */
    private static List<String> commands(String line) {
        List<String> commands = new ArrayList<>();
        StringBuilder command = new StringBuilder();
        char quote = 0;
        for (char ch : line.toCharArray()) {
            if (quote == 0 && ch == ';') {
                commands.add(command.toString());
                command.setLength(0);
                continue;
            }
            quote = ch == quote ? 0 : quote == 0 && (ch == '"' || ch == '\'') ? ch : quote;
            command.append(ch);
        }
        commands.add(command.toString());
        commands.removeIf(String::isBlank);
        return commands;
    }
}
