/**
 * Prints all command-line arguments on one line, separated by spaces.
 */
public class Main {
    public static void main(String[] args) {
        System.out.println(String.join(" ", args));
    }
}
