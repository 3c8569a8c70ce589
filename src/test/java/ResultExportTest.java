/*
 * Checks the result export programs end to end. Each test writes settings or CSV input, often
 * first runs a test case import so the results have test cases to attach to, then runs the export
 * and reads test sets and results back from the stub server. Passing cases check the build,
 * verdict and test set of each result, and the release and test cases of the test set. Failing
 * cases check the printed validation message and the exit code, and that the test set was left
 * without test cases or that no result was written.
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResultExportTest extends RallyProgramTest {

    /**
     * Column order of the result rows given to TEMP and export_TC_TR_to_Rally; PasswordTest reuses
     * it.
     */
    static final String RESULTS_HEADER = "name,verdict,description,folder,type,method,tag,input,expected";

    /** The test case has one result for the build, with this verdict and in this test set (or none). */
    void assertResult(String testName, String build, String verdict, String testSet) throws Exception {
        // Filtering on both test case name and build makes only() fail if that build holds zero
        // results, or two, for the test case.
        JsonObject result = only("TestCaseResult", where("TestCase.Name", testName).and(where("Build", build)));
        assertEquals(verdict, result.get("Verdict").getAsString());
        // nameOf gives null when the result has no test set, so passing null checks that none was
        // linked.
        assertEquals(testSet, nameOf(result, "TestSet"));
    }

    /** The test set has the release and exactly these test cases. */
    void assertTestSet(String name, String release, String... testCases) throws Exception {
        JsonObject testSet = only("TestSet", where("Name", name));
        assertEquals(release, nameOf(testSet, "Release"));
        // Comparing as sets ignores the order of the test set's test cases. Set.of throws on
        // duplicate arguments, so testCases must be distinct.
        Set<String> names = new HashSet<String>();
        for (JsonElement testCase : testSet.getAsJsonArray("TestCases")) {
            names.add(testCase.getAsJsonObject().get("_refObjectName").getAsString());
        }
        assertEquals(Set.of(testCases), names);
    }

    void importPayCard() throws Exception {
        write("tc.csv", TestCaseImportTest.TESTCASES_HEADER, "testcase,Pay card,,pays,Checkout//Pay,Functional,Manual,,,");
        // The arguments are user, password, workspace, project and file, and Pay card gets the
        // folder path Checkout//Pay.
        assertEquals(0, run("export_testcases_to_rally", USER, PASSWORD, "ADK Workspace", "Mobile App", "tc.csv").exit());
    }

    Run exportPayCardResult(String verdict, String folder) throws Exception {
        // The build B-77 appears only as the header's last column and is the build that
        // assertResult later checks; the data row stops after the method column. After the
        // credentials the arguments are workspace, project, release M1, test set and file.
        write("results.csv", "id,name,verdict,x,folder,type,method,x,x,x,B-77", "1,Pay card," + verdict + ",," + folder + ",Functional,Manual");
        return run("export_results_to_rally", USER, PASSWORD, "ADK Workspace", "Mobile App", "M1", "Mobile Results", "results.csv");
    }

    @Test
    void exportTRtoRallyRecordsResultsInTheChosenTestSetAndRelease() throws Exception {
        write("tc.csv", TestCaseImportTest.TC_HEADER,
                "testcase,Login works,,Web//Auth//Login,Functional,Manual,,,",
                "testcase,Logout works,,Web//Auth,Functional,Automated,,,");
        // Answering the select prompt imports both test cases into that project, so the results
        // below can find them.
        assertEquals(0, run("ExportTCtoRally", new String[] {"select: ", "Web Shop"}, USER, PASSWORD, "tc.csv").exit());
        // Here the build B-42 is the last column of the header.
        write("tr.csv", "name,verdict,folder,type,method,B-42",
                "Login works,Pass,Web//Auth//Login,Functional,Manual",
                "Logout works,Fail,Web//Auth,Functional,Automated");
        // Answers follow the prompt order: project, release, test set, then y to the confirmation.
        Run r = run("ExportTRtoRally", new String[] {"project name: ", "Web Shop", "'release' name: ", "Spring 2026",
                "'testset' name: ", "Regression", "(y/n)", "y"}, USER, PASSWORD, "tr.csv");

        assertEquals(0, r.exit(), r.out());
        assertTestSet("Regression", "Spring 2026", "Login works", "Logout works");
        assertResult("Login works", "B-42", "Pass", "Regression");
        assertResult("Logout works", "B-42", "Fail", "Regression");
    }

    @Test
    void exportTRtoRallyReportsARejectedResultAndStopsBeforeTheTestSet() throws Exception {
        write("tc.csv", TestCaseImportTest.TC_HEADER, "testcase,Login works,,Web//Auth//Login,Functional,Manual,,,");
        assertEquals(0, run("ExportTCtoRally", new String[] {"select: ", "Web Shop"}, USER, PASSWORD, "tc.csv").exit());
        // Passed is not an accepted verdict, so the single result is rejected.
        write("tr.csv", "name,verdict,folder,type,method,B-42", "Login works,Passed,Web//Auth//Login,Functional,Manual");
        Run r = run("ExportTRtoRally", new String[] {"project name: ", "Web Shop", "'release' name: ", "Spring 2026",
                "'testset' name: ", "Regression", "(y/n)", "y"}, USER, PASSWORD, "tr.csv");

        assertEquals(1, r.exit(), r.out());
        assertTrue(r.out().contains("Validation error: TestCaseResult.Verdict must be one of"), r.out());
        assertTrue(r.out().contains("The program did not read all results from the csv file."), r.out());
        // The test set exists, but TestCases stays null, so no test case was attached after the
        // rejection.
        assertNull(only("TestSet", where("Name", "Regression")).get("TestCases"));
    }

    @Test
    void exportTRtoRallyAdkMapsSuccessAndFailureToPassAndFail() throws Exception {
        // rally.properties is rewritten before each program runs, once for the test case import
        // and once for the result export.
        writeEncodedPassword("sync-secret");
        write("adk.csv", "name,unused,package,class,tag,folder,type,method",
                "testOpen,,com.adk,DialogTest,dialogs,Dialog//Open,Functional,Automated",
                "testClose,,com.adk,DialogTest,dialogs,Dialog//Open,Functional,Automated");
        assertEquals(0, run("ExportTCtoRally_adk", "adk.csv").exit());
        writeEncodedPassword("exporter-secret");
        write("results.csv", "name,verdict,package,class,tag,folder,type,method,B-7",
                "testOpen,Success,com.adk,DialogTest,dialogs,Dialog//Open",
                "testClose,Failure,com.adk,DialogTest,dialogs,Dialog//Open");
        // The arguments are the results file, the test set name and the release; the header's last
        // column gives build B-7.
        Run r = run("ExportTRtoRally_adk", "results.csv", "ADK Nightly", "ADK 2.0");

        assertEquals(0, r.exit(), r.out());
        assertTestSet("ADK Nightly", "ADK 2.0", "testOpen", "testClose");
        // The rows' verdicts Success and Failure come back as Pass and Fail.
        assertResult("testOpen", "B-7", "Pass", "ADK Nightly");
        assertResult("testClose", "B-7", "Fail", "ADK Nightly");
    }

    @Test
    void exportTRtoRallyAdkReportsARejectedTestSetAndARejectedResult() throws Exception {
        writeEncodedPassword("sync-secret");
        write("adk.csv", "name,unused,package,class,tag,folder,type,method",
                "testOpen,,com.adk,DialogTest,dialogs,Dialog//Open,Functional,Automated");
        assertEquals(0, run("ExportTCtoRally_adk", "adk.csv").exit());
        writeEncodedPassword("exporter-secret");
        write("results.csv", "name,verdict,package,class,tag,folder,type,method,B-7",
                "testOpen,Skipped,com.adk,DialogTest,dialogs,Dialog//Open");
        // An empty test set name and a Skipped verdict are each refused by the server, and neither
        // run leaves a result.
        Run noName = run("ExportTRtoRally_adk", "results.csv", "", "ADK 2.0");
        Run skipped = run("ExportTRtoRally_adk", "results.csv", "ADK Nightly", "ADK 2.0");

        assertEquals(1, noName.exit(), noName.out());
        assertTrue(noName.out().contains("Validation error: TestSet.Name should not be null"), noName.out());
        assertEquals(1, skipped.exit(), skipped.out());
        assertTrue(skipped.out().contains("Validation error: TestCaseResult.Verdict must be one of"), skipped.out());
        assertTrue(skipped.out().contains("The JsonArray does not contain all testcases."), skipped.out());
        assertEquals(0, query("TestCaseResult", null).size());
    }

    @Test
    void tempImportsTestCasesWithTheirResults() throws Exception {
        // TEMP takes credentials, workspace, project, test set, release and build from
        // rally2.properties, and the rows from the file argument.
        writeSettings("rally2.properties");
        write("results.csv", RESULTS_HEADER,
                "Cart add,Pass,adds an item,Shop//Cart,Functional,Manual,cart,item,in cart",
                "Cart remove,Fail,removes it,Shop//Cart//Remove,Functional,Manual,,item,gone");
        Run r = run("TEMP", "results.csv");

        assertEquals(0, r.exit(), r.out());
        assertTestSet("Smoke", "Summer 2026", "Cart add", "Cart remove");
        assertResult("Cart add", "B-9", "Pass", "Smoke");
        assertResult("Cart remove", "B-9", "Fail", "Smoke");
        // The test case's folder is the last segment of Shop//Cart//Remove.
        assertEquals("Remove", nameOf(only("TestCase", where("Name", "Cart remove")), "TestFolder"));
    }

    @Test
    void exportTCTRtoRallyImportsTestCasesWithTheirResults() throws Exception {
        // export_TC_TR_to_Rally gets no argument; the rows come from test-results.csv in the
        // working directory and the settings from rally.properties.
        writeSettings("rally.properties");
        write("test-results.csv", RESULTS_HEADER, "Cart add,Blocked,adds an item,Shop//Cart,Functional,Manual,cart,item,in cart");
        Run r = run("export_TC_TR_to_Rally");

        assertEquals(0, r.exit(), r.out());
        JsonObject cartAdd = only("TestCase", where("Name", "Cart add"));
        assertEquals("Cart", nameOf(cartAdd, "TestFolder"));
        assertEquals("Web Shop", nameOf(cartAdd, "Project"));
        assertTestSet("Smoke", "Summer 2026", "Cart add");
        // Blocked is accepted as a verdict, alongside Pass and Fail.
        assertResult("Cart add", "B-9", "Blocked", "Smoke");
    }

    /** A rejected result and a rejected test case are reported, and the test set is then left alone. */
    void assertRejectedRowsAreReported(Run r) throws Exception {
        assertTrue(r.out().contains("Validation error: TestCaseResult.Verdict must be one of"), r.out());
        assertTrue(r.out().contains("Validation error: TestCase.Name should not be null"), r.out());
        // Cart add's result is still recorded but carries no test set, and the test set is left
        // with no test cases.
        assertTrue(r.out().contains("PROBLEM!"), r.out());
        assertNull(only("TestSet", where("Name", "Smoke")).get("TestCases"));
        assertResult("Cart add", "B-9", "Pass", null);
    }

    /**
     * The rows are a valid Cart add, a Cart remove with the rejected verdict Passed, and a row
     * with an empty name that the server refuses as a test case.
     */
    static final String[] REJECTED_ROWS = {RESULTS_HEADER, "Cart add,Pass,adds,Shop//Cart,Functional,Manual,,,",
        "Cart remove,Passed,removes,Shop//Cart,Functional,Manual,,,", ",Pass,no name,Shop//Cart,Functional,Manual,,,"};

    @Test
    void tempReportsARejectedResultAndARejectedTestCase() throws Exception {
        writeSettings("rally2.properties");
        write("results.csv", REJECTED_ROWS);
        Run r = run("TEMP", "results.csv");

        // TEMP ends with exit 1 for these rows.
        assertEquals(1, r.exit(), r.out());
        assertRejectedRowsAreReported(r);
    }

    @Test
    void exportTCTRtoRallyReportsARejectedResultAndARejectedTestCase() throws Exception {
        writeSettings("rally.properties");
        write("test-results.csv", REJECTED_ROWS);
        Run r = run("export_TC_TR_to_Rally");

        // The same rows end export_TC_TR_to_Rally with exit 0, yet the reported errors and the
        // server state are checked the same way as for TEMP.
        assertEquals(0, r.exit(), r.out());
        assertRejectedRowsAreReported(r);
    }

    @Test
    void exportResultsToRallyRecordsTheResultOfAnImportedTestCase() throws Exception {
        importPayCard();
        // The folder path matches the one importPayCard created, so the result finds Pay card.
        Run r = exportPayCardResult("Pass", "Checkout//Pay");

        assertEquals(0, r.exit(), r.out());
        assertTestSet("Mobile Results", "M1", "Pay card");
        assertResult("Pay card", "B-77", "Pass", "Mobile Results");
    }

    @Test
    void exportResultsToRallyReportsARejectedResultAndStopsBeforeTheTestSet() throws Exception {
        importPayCard();
        Run r = exportPayCardResult("Passed", "Checkout//Pay");

        assertEquals(1, r.exit(), r.out());
        assertTrue(r.out().contains("Validation error: TestCaseResult.Verdict must be one of"), r.out());
        assertTrue(r.out().contains("The program did not read all results from the csv file."), r.out());
        // The rejected row leaves no result on the server.
        assertEquals(0, query("TestCaseResult", null).size());
    }

    @Test
    void aSecondRunForTheSameBuildReplacesTheResult() throws Exception {
        importPayCard();
        // The first export records Pass for B-77. The second, for the same build, reports the
        // existing result, and only() in assertResult then finds exactly one result, now Fail.
        assertEquals(0, exportPayCardResult("Pass", "Checkout//Pay").exit());
        Run r = exportPayCardResult("Fail", "Checkout//Pay");

        assertEquals(0, r.exit(), r.out());
        assertTrue(r.out().contains("TestCaseResult already existed for this build"), r.out());
        assertResult("Pay card", "B-77", "Fail", "Mobile Results");
    }

    @Test
    void aResultInAMissingFolderEndsTheRun() throws Exception {
        importPayCard();
        // No folder Refund was ever created under Checkout, so the run stops with exit 1 and
        // writes no result.
        Run r = exportPayCardResult("Pass", "Checkout//Refund");

        assertEquals(1, r.exit(), r.out());
        assertTrue(r.out().contains("The subfolder: Refund not found."), r.out());
        assertEquals(0, query("TestCaseResult", null).size());
    }

    @Test
    void tempLeavesTheTestSetUnchangedWhenAVerdictIsEmpty() throws Exception {
        writeSettings("rally2.properties");
        // The empty verdict in the second row ends the run after Cart add's result has been
        // created without a test set.
        write("results.csv", RESULTS_HEADER,
                "Cart add,Pass,adds an item,Shop//Cart,Functional,Manual,,,",
                "Cart remove,,removes it,Shop//Cart,Functional,Manual,,,");
        Run r = run("TEMP", "results.csv");

        assertEquals(1, r.exit(), r.out());
        assertTrue(r.out().contains("No 'Verdict' is available for this testcase"), r.out());
        assertTrue(r.out().contains("PROBLEM!"), r.out());
        assertNull(only("TestSet", where("Name", "Smoke")).get("TestCases"));
        assertResult("Cart add", "B-9", "Pass", null);
        assertEquals(0, query("TestCaseResult", where("TestCase.Name", "Cart remove")).size());
    }
}
