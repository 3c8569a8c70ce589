/*
 * Checks how the programs keep the user's password against the stub server. A plain password in
 * the properties file is rewritten in an encoded form on the first run, and the program still logs
 * in from that form on the next run. A wrong password given on the command line is turned away.
 */
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PasswordTest extends RallyProgramTest {

    @Test
    void testerPrintsTheStoredPasswordBack() throws Exception {
        // tester reads the plain password from rally2.properties. The file is read between the two
        // runs, so the second run has to log in from the rewritten form.
        write("rally2.properties", "user.password=open sesame");
        Run first = run("tester");
        String stored = Files.readString(dir.resolve("rally2.properties"));
        Run second = run("tester");

        assertEquals(0, first.exit(), first.out());
        assertTrue(first.out().endsWith("open sesame\n"), first.out());
        assertTrue(stored.contains("user.password=encrypted-"), stored);
        assertFalse(stored.contains("open sesame"), stored);
        assertEquals(0, second.exit(), second.out());
        assertTrue(second.out().endsWith("open sesame\n"), second.out());
    }

    @ParameterizedTest
    @CsvSource({"TEMP, rally2.properties", "export_TC_TR_to_Rally, rally.properties"})
    void aPlainPasswordIsStoredEncodedAndStillLogsInOnTheNextRun(String program, String file) throws Exception {
        writeSettings(file);
        write("test-results.csv", ResultExportTest.RESULTS_HEADER, "Cart add,Pass,adds,Shop//Cart,Functional,Manual,,,");
        assertEquals(0, run(program, "test-results.csv").exit());
        String stored = Files.readString(dir.resolve(file));
        Run second = run(program, "test-results.csv");

        assertTrue(stored.contains("user.password=encrypted-"), stored);
        assertFalse(stored.contains(PASSWORD), stored);
        assertEquals(0, second.exit(), second.out());
        assertTrue(second.out().contains("Project found."), second.out());
        // Two runs over the same single-row file leave one result, so the second run logged in and
        // added no second result.
        assertEquals(1, query("TestCaseResult", null).size());
    }

    @Test
    void aWrongPasswordDoesNotLogIn() throws Exception {
        write("tc.csv", TestCaseImportTest.TESTCASES_HEADER, "testcase,Pay card,,pays,Checkout,Functional,Manual,,,");
        Run r = run("export_testcases_to_rally", USER, "wrong", "Northwind", "NCE", "tc.csv");

        assertNotEquals(0, r.exit(), r.out());
        // The 401 reply is printed by the program, which ends with a nonzero exit and creates no
        // test case.
        assertTrue(r.out().contains("401 Unauthorized"), r.out());
        assertEquals(0, query("TestCase", null).size());
    }
}
