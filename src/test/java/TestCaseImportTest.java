/*
 * Checks the test case import programs end to end, one program per CSV layout. Each test writes a
 * file in the layout its program reads and runs the program with the arguments, prompt answers or
 * properties file it takes. It then queries the stub server for the test cases, folders, tags and
 * work product links that were created. The four header constants fix those layouts, and tagOf
 * reads a test case's single tag. Failing cases check the printed validation message, exit code 1,
 * and that the run left no test case or folder behind.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TestCaseImportTest extends RallyProgramTest {

    /**
     * Layout read by ExportTCtoRally; ResultExportTest also uses it.
     */
    static final String TC_HEADER = "object,name,description,folder,type,method,tag,input,expected";
    /**
     * Like TC_HEADER, but with an extra unused column after the name; read by
     * export_testcases_to_rally.
     */
    static final String TESTCASES_HEADER = "object,name,unused,description,folder,type,method,tag,input,expected";
    /**
     * Layout read by testlink_csv_to_rally, with priority and risk after the folder.
     */
    static final String TESTLINK_HEADER = "object,name,description,folder,priority,risk,tag,x,y,input,expected";
    /**
     * Layout read by ExportTCtoRally_nce, where workproduct holds the FormattedID of the work
     * product the row belongs to.
     */
    static final String NCE_HEADER = "name,workproduct,folder,tag,type,method,description";

    static String tagOf(JsonObject testCase) {
        JsonArray tags = testCase.getAsJsonArray("Tags");
        // Fails unless the test case has exactly one tag.
        assertEquals(1, tags.size(), "tags of " + testCase);
        return tags.get(0).getAsJsonObject().get("_refObjectName").getAsString();
    }

    @Test
    void exportTCtoRallyImportsIntoTheProjectTheUserNames() throws Exception {
        // The note row is not a testcase row and is skipped, so only two test cases are created.
        write("tc.csv", TC_HEADER,
                "testcase,Login works,Checks login,Web//Auth//Login,Functional,Manual,smoke tests for the login and session pages,user,welcome",
                "note,Not a test case,,Web,,,,,",
                "testcase,Logout works,Checks logout,Web//Auth,Functional,Automated,,click,login page");
        Run r = run("ExportTCtoRally", new String[] {"select: ", "Web Shop"}, USER, PASSWORD, "tc.csv");

        assertEquals(0, r.exit(), r.out());
        assertTrue(r.out().contains("Project found."), r.out());
        JsonObject login = only("TestCase", where("Name", "Login works"));
        // Each test case sits in the last folder of its path: Web//Auth//Login gives Login, and
        // Web//Auth gives Auth.
        assertEquals("Login", nameOf(login, "TestFolder"));
        assertEquals("Web Shop", nameOf(login, "Project"));
        assertEquals("welcome", login.get("ValidationExpectedResult").getAsString());
        // The tag keeps only its first 32 characters: "smoke tests for the login and session
        // pages" becomes "smoke tests for the login and se".
        assertEquals("smoke tests for the login and se", tagOf(login));
        assertEquals("Auth", nameOf(only("TestCase", where("Name", "Logout works")), "TestFolder"));
        assertEquals(2, query("TestCase", null).size());
    }

    @Test
    void exportTCtoRallyReportsARejectedFolderAndEndsTheRun() throws Exception {
        // The first row's folder column is empty, and the server refuses a folder without a name.
        // The run stops there, so the valid second row is not imported either.
        write("tc.csv", TC_HEADER, "testcase,Login works,,,Functional,Manual,,,", "testcase,Logout works,,Web,Functional,Manual,,,");
        Run r = run("ExportTCtoRally", new String[] {"select: ", "Web Shop"}, USER, PASSWORD, "tc.csv");

        assertEquals(1, r.exit(), r.out());
        assertTrue(r.out().contains("Validation error: TestFolder.Name should not be null"), r.out());
        assertEquals(0, query("TestCase", null).size());
    }

    @Test
    void exportTCtoRallyListsMoreProjectsThanOnePageHolds() throws Exception {
        // 200 extra projects are created before the run; the printed list still includes Team 0,
        // and the prompt answer still finds Web Shop among them.
        String[][] projects = new String[200][];
        for (int n = 0; n < projects.length; n++) {
            projects[n] = new String[] {"Name", "Team " + n};
        }
        create("Project", projects);
        write("tc.csv", TC_HEADER, "testcase,Login works,,Web,Functional,Manual,,,");
        Run r = run("ExportTCtoRally", new String[] {"select: ", "Web Shop"}, USER, PASSWORD, "tc.csv");

        assertEquals(0, r.exit(), r.out());
        assertTrue(r.out().contains("Team 0\n"), r.out());
        assertTrue(r.out().contains("Project found."), r.out());
        assertEquals("Web Shop", nameOf(only("TestCase", where("Name", "Login works")), "Project"));
    }

    @Test
    void exportTCtoRallyAdkImportsUnderTheLastTwoFoldersOfItsPath() throws Exception {
        // rally.properties holds the encoded password this program reads. The program takes only
        // the CSV file as its argument and imports into a project it picks itself.
        writeEncodedPassword("sync-secret");
        write("adk.csv", "name,unused,package,class,tag,folder,type,method",
                "testOpen,,com.adk.dialog,DialogTest,dialogs,Root//Dialog//Open,Functional,Automated");
        Run r = run("ExportTCtoRally_adk", "adk.csv");

        assertEquals(0, r.exit(), r.out());
        JsonObject open = only("TestCase", where("Name", "testOpen"));
        assertEquals("ADK - Advanced Dialog Kit", nameOf(open, "Project"));
        // Description joins the package and class columns with a space.
        assertEquals("com.adk.dialog DialogTest", open.get("Description").getAsString());
        assertEquals("Automated", open.get("Method").getAsString());
        assertEquals("dialogs", tagOf(open));
        // Only the last two folders of Root//Dialog//Open are used: Open is placed under Dialog,
        // and no Root folder is made.
        assertEquals("Dialog", nameOf(only("TestFolder", where("Name", "Open")), "Parent"));
        assertEquals(0, query("TestFolder", where("Name", "Root")).size());
    }

    @Test
    void exportTCtoRallyAdkReportsARejectedTestCaseAndGoesOn() throws Exception {
        writeEncodedPassword("sync-secret");
        write("adk.csv", "name,unused,package,class,tag,folder,type,method",
                ",,com.adk.dialog,DialogTest,dialogs,Dialog//Open,Functional,Automated",
                "testOpen,,com.adk.dialog,DialogTest,dialogs,Dialog//Open,Functional,Automated");
        Run r = run("ExportTCtoRally_adk", "adk.csv");

        // A refused row is reported and the next row is still imported, and the run ends with exit
        // 0.
        assertEquals(0, r.exit(), r.out());
        assertTrue(r.out().contains("Validation error: TestCase.Name should not be null"), r.out());
        assertEquals("dialogs", tagOf(only("TestCase", where("Name", "testOpen"))));
    }

    @Test
    void exportTCtoRallyNcePlacesEachRowByItsWorkProduct() throws Exception {
        writeEncodedPassword("reporter-secret");
        // US102 is created here in the project found by name, so the third row's work product ID
        // resolves. Its name, Checkout, becomes that row's top folder.
        create("HierarchicalRequirement", new String[] {"FormattedID", "US102", "Name", "Checkout",
            "Project", ref(only("Project", where("Name", "NCE")))});
        write("nce.csv", NCE_HEADER,
                "Login ok,US101,Web//Login,nce,Functional,Manual,first",
                "Logout crash,DE201,Regression,,Regression,Automated,second",
                "Pay ok,US102,Card,,Functional,Manual,third");
        Run r = run("ExportTCtoRally_nce", "nce.csv");

        assertEquals(0, r.exit(), r.out());
        JsonObject login = only("TestCase", where("Name", "Login ok"));
        // Each row's folder path is placed under a top folder for its work product. For US101 the
        // work product is "[QA] Login flow" and the top folder is "Login flow" with no parent, and
        // Web//Login goes below that folder.
        assertEquals("[QA] Login flow", nameOf(login, "WorkProduct"));
        assertEquals("NCE", nameOf(login, "Project"));
        assertEquals("nce", tagOf(login));
        assertEquals("Login", nameOf(login, "TestFolder"));
        assertEquals("Web", nameOf(only("TestFolder", where("Name", "Login")), "Parent"));
        assertEquals("Login flow", nameOf(only("TestFolder", where("Name", "Web")), "Parent"));
        assertNull(nameOf(only("TestFolder", where("Name", "Login flow")), "Parent"));

        JsonObject crash = only("TestCase", where("Name", "Logout crash"));
        assertEquals("Crash on logout", nameOf(crash, "WorkProduct"));
        // DE201's Regression folder sits under a Defects folder, while US102's Card sits under the
        // Checkout folder, which has no parent.
        assertEquals("Defects", nameOf(only("TestFolder", where("Name", "Regression")), "Parent"));
        assertEquals("Checkout", nameOf(only("TestFolder", where("Name", "Card")), "Parent"));
        assertNull(nameOf(only("TestFolder", where("Name", "Checkout")), "Parent"));
    }

    @Test
    void exportTCtoRallyNceUpdatesTheTestCaseOnASecondRun() throws Exception {
        writeEncodedPassword("reporter-secret");
        // The first run creates the test case. The second file keeps its name and work product but
        // changes its type, method and description.
        write("nce.csv", NCE_HEADER, "Logout crash,DE201,Regression,,Regression,Automated,first");
        assertEquals(0, run("ExportTCtoRally_nce", "nce.csv").exit());
        write("nce.csv", NCE_HEADER, "Logout crash,DE201,Regression,,Functional,Manual,changed");
        Run r = run("ExportTCtoRally_nce", "nce.csv");

        assertEquals(0, r.exit(), r.out());
        // only() finds a single Logout crash holding the new values, so the second run changed the
        // existing test case rather than adding one.
        assertTrue(r.out().contains("testcase updated"), r.out());
        JsonObject crash = only("TestCase", where("Name", "Logout crash"));
        assertEquals("Functional", crash.get("Type").getAsString());
        assertEquals("Manual", crash.get("Method").getAsString());
        assertEquals("changed", crash.get("Description").getAsString());
        assertEquals("Crash on logout", nameOf(crash, "WorkProduct"));
    }

    @Test
    void exportTestcasesToRallyImportsIntoTheNamedWorkspaceAndProject() throws Exception {
        write("tc.csv", TESTCASES_HEADER, "testcase,Pay card,,pays by card,Checkout//Pay,Functional,Manual,pay,card,paid");
        // The arguments are user, password, workspace, project and file, and the test case is
        // checked against both the named workspace and the named project.
        Run r = run("export_testcases_to_rally", USER, PASSWORD, "Northwind", "NCE", "tc.csv");

        assertEquals(0, r.exit(), r.out());
        JsonObject pay = only("TestCase", where("Name", "Pay card"));
        assertEquals("Northwind", nameOf(pay, "Workspace"));
        assertEquals("NCE", nameOf(pay, "Project"));
        assertEquals("Pay", nameOf(pay, "TestFolder"));
        assertEquals("pays by card", pay.get("Description").getAsString());
        assertEquals("pay", tagOf(pay));
    }

    @Test
    void testlinkCsvToRallyImportsPriorityAndRisk() throws Exception {
        write("tl.csv", TESTLINK_HEADER, "testcase,Search,finds items,Catalog//Search,High,Low,,,,term,hits");
        Run r = run("testlink_csv_to_rally", USER, PASSWORD, "Northwind", "Web Shop", "tl.csv");

        assertEquals(0, r.exit(), r.out());
        assertTrue(r.out().contains("Project Web Shop found."), r.out());
        JsonObject search = only("TestCase", where("Name", "Search"));
        // Priority and risk come from their own columns, and the validation input from the tenth
        // column.
        assertEquals("High", search.get("Priority").getAsString());
        assertEquals("Low", search.get("Risk").getAsString());
        assertEquals("term", search.get("ValidationInput").getAsString());
        assertEquals("Search", nameOf(search, "TestFolder"));
    }

    @Test
    void testlinkCsvToRallyReportsARejectedFolderOrSubfolderAndEndsTheRun() throws Exception {
        // top.csv has an empty folder. In sub.csv, Catalog////Search splits on // into Catalog, an
        // empty name and Search, so the middle folder has no name. Each run stops with exit 1, and
        // neither creates a test case.
        write("top.csv", TESTLINK_HEADER, "testcase,Search,finds,,High,Low,,,,,");
        write("sub.csv", TESTLINK_HEADER, "testcase,Search,finds,Catalog////Search,High,Low,,,,,");
        Run top = run("testlink_csv_to_rally", USER, PASSWORD, "Northwind", "Web Shop", "top.csv");
        Run sub = run("testlink_csv_to_rally", USER, PASSWORD, "Northwind", "Web Shop", "sub.csv");

        assertEquals(1, top.exit(), top.out());
        assertTrue(top.out().contains("Validation error: TestFolder.Name should not be null"), top.out());
        assertEquals(1, sub.exit(), sub.out());
        assertTrue(sub.out().contains("Validation error: TestFolder.Name should not be null"), sub.out());
        assertEquals(0, query("TestCase", null).size());
    }

    @Test
    void tagsAreCutTo32CharactersCreatedOnceAndAttached() throws Exception {
        // Search and Browse share the tag ui|search, which becomes ui search and is created once
        // in the workspace; only() on Tag fails if a second copy exists. The long tag keeps its
        // first 32 characters, "regression suite for the checkou".
        String longTag = "regression suite for the checkout pages";
        write("tl.csv", TESTLINK_HEADER,
                "testcase,Search,finds,Catalog,High,Low,ui|search,,,,",
                "testcase,Browse,lists,Catalog,High,Low,ui|search,,,,",
                "testcase,Pay,pays,Checkout,High,Low," + longTag + ",,,,");
        Run r = run("testlink_csv_to_rally", USER, PASSWORD, "Northwind", "Web Shop", "tl.csv");

        assertEquals(0, r.exit(), r.out());
        assertEquals("Northwind", nameOf(only("Tag", where("Name", "ui search")), "Workspace"));
        assertEquals("ui search", tagOf(only("TestCase", where("Name", "Search"))));
        assertEquals("ui search", tagOf(only("TestCase", where("Name", "Browse"))));
        assertEquals(longTag.substring(0, 32), tagOf(only("TestCase", where("Name", "Pay"))));
    }

    @Test
    void foldersAreCreatedOnceReusedOnASecondRunAndKeptApartUnderAnotherParent() throws Exception {
        write("tc.csv", TESTCASES_HEADER,
                "testcase,Deep,,d,Top//Mid//Leaf,Functional,Manual,,,",
                "testcase,Shallow,,s,Top//Mid,Functional,Manual,,,",
                "testcase,Elsewhere,,e,Other//Mid,Functional,Manual,,,");
        // The same file runs twice, so the second run has to reuse what the first made: Top stays
        // single, and three test cases remain.
        for (int pass = 0; pass < 2; pass++) {
            Run r = run("export_testcases_to_rally", USER, PASSWORD, "Northwind", "NCE", "tc.csv");
            assertEquals(0, r.exit(), r.out());
        }

        assertEquals(1, query("TestFolder", where("Name", "Top")).size());
        assertEquals("Mid", nameOf(only("TestFolder", where("Name", "Leaf")), "Parent"));
        Set<String> parents = new HashSet<String>();
        // Mid exists twice, once under Top and once under Other, so folders that share a name are
        // kept apart by their parent.
        for (JsonElement mid : query("TestFolder", where("Name", "Mid"))) {
            parents.add(nameOf(mid.getAsJsonObject(), "Parent"));
        }
        assertEquals(Set.of("Top", "Other"), parents);
        JsonObject otherMid = only("TestFolder", where("Name", "Mid").and(where("Parent.Name", "Other")));
        // Elsewhere is linked to the Mid under Other; the two are compared by their _ref.
        assertEquals(ref(otherMid), only("TestCase", where("Name", "Elsewhere")).getAsJsonObject("TestFolder").get("_ref").getAsString());
        assertEquals(3, query("TestCase", null).size());
    }

    @Test
    void anEmptyTestNameEndsTheRun() throws Exception {
        // The empty name in the first row stops the run before any test case is created, so Later
        // is not created either.
        write("tc.csv", TESTCASES_HEADER,
                "testcase,,no name,Top,Functional,Manual,,,,",
                "testcase,Later,comes later,Top,Functional,Manual,,,,");
        Run r = run("export_testcases_to_rally", USER, PASSWORD, "Northwind", "NCE", "tc.csv");

        assertEquals(1, r.exit(), r.out());
        assertTrue(r.out().contains("An essential object (testname) has been left empty"), r.out());
        assertEquals(0, query("TestCase", null).size());
    }

    @Test
    void anUnknownProjectEndsTheRun() throws Exception {
        write("tc.csv", TC_HEADER, "testcase,Login works,,Web,Functional,Manual,,,");
        // An answer that matches no project ends the run before any folder is made.
        Run r = run("ExportTCtoRally", new String[] {"select: ", "No Such Project"}, USER, PASSWORD, "tc.csv");

        assertEquals(1, r.exit(), r.out());
        assertTrue(r.out().contains("Project Not Found."), r.out());
        assertEquals(0, query("TestFolder", null).size());
    }
}
