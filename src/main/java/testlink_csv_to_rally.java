/*
 * Imports TestLink test cases, exported as CSV, into Rally through the Rally REST API. main logs
 * in with command-line credentials, picks the workspace by name from the first subscription, then
 * the project by name, and counts the CSV records before reading the file a second time. For each
 * "testcase" row it makes sure the tag exists, then walks or creates the folder path split on
 * "//". It creates the test case only when no case of that name already sits in the deepest
 * folder. The workspace and project refs found in main are passed into every helper call.
 */
import com.csvreader.CsvReader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rallydev.rest.RallyRestApi;
import com.rallydev.rest.request.CreateRequest;
import com.rallydev.rest.request.GetRequest;
import com.rallydev.rest.request.QueryRequest;
import com.rallydev.rest.request.UpdateRequest;
import com.rallydev.rest.response.CreateResponse;
import com.rallydev.rest.response.GetResponse;
import com.rallydev.rest.response.QueryResponse;
import com.rallydev.rest.response.UpdateResponse;
import com.rallydev.rest.util.Fetch;
import com.rallydev.rest.util.QueryFilter;
import com.rallydev.rest.util.Ref;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class testlink_csv_to_rally {

    /**
     * Creates a top-level test folder in the project and returns its relative ref. On failure it
     * prints the errors, closes the connection and exits with status 1, so a caller never receives
     * a value from a failed create.
     */
    public static String createTestFolder(RallyRestApi r, String name, String projectid) throws IOException {
        // Create parent folder
        JsonObject tf = new JsonObject();
        tf.addProperty("Name", name);
        tf.addProperty("Project", projectid);
        CreateRequest c2 = new CreateRequest("testfolder", tf);
        CreateResponse creating2 = r.create(c2);

        if (creating2.wasSuccessful()) {
            System.out.println("ParentFolder: " + name + " Created." );
        } else {
            System.out.println("Error occurred creating Test Folder: " + String.join(" ", creating2.getErrors()));
            r.close();
            System.exit(1);
        }
        // The relative ref is the form main later uses as the Parent and TestFolder values in
        // queries and creates.
        String ref_tf = Ref.getRelativeRef(creating2.getObject().get("_ref").getAsString());
        return ref_tf;
    }

    /**
     * Works like createTestFolder but also sets Parent, so the new folder nests under parentID.
     * main passes the ref of the previous level in the folder path.
     */
    public static String createSubFolder(RallyRestApi r, String name, String projectid, String parentID) throws IOException {
        JsonObject tf = new JsonObject();
        tf.addProperty("Name", name);
        tf.addProperty("Parent", parentID);
        tf.addProperty("Project", projectid);
        CreateRequest c2 = new CreateRequest("testfolder", tf);
        CreateResponse creating2 = r.create(c2);

        if (creating2.wasSuccessful()) {
            System.out.println("Subfolder: " + name + " created.");
        } else {
            System.out.println("Error occurred creating Test Folder: " + String.join(" ", creating2.getErrors()));
            r.close();
            System.exit(1);
        }
        String ref_tf = Ref.getRelativeRef(creating2.getObject().get("_ref").getAsString());
        return ref_tf;
    }

    /**
     * Creates a tag in workspace wspace. When the response has no created object or no _ref, the
     * getAsString chain throws NullPointerException before the success message. The catch block
     * turns that into an explanation and exits with status 1.
     */
    public static void createTag(RallyRestApi r, String wspace, String name) throws IOException {
        // Create Tag and get the object reference
        try {
            JsonObject mytag = new JsonObject();
            mytag.addProperty("Name", name);
            mytag.addProperty("Workspace", wspace);

            CreateRequest mytagc = new CreateRequest("Tag", mytag);
            CreateResponse mytagcc = r.create(mytagc);
            // The ref is not kept; createTestCase finds the tag again with a name query.
            Ref.getRelativeRef(mytagcc.getObject().get("_ref").getAsString());
            if (mytagcc.wasSuccessful()) {
                System.out.println("Tag created." );
            }
        } catch (NullPointerException n) {
            System.out.println("\n---------------------------------------\n");
            n.printStackTrace();
            System.out.println("PROBLEM WITH TAGS!\nPlease make sure the tag only contains string data type " +
                    "(The string data type can contain characters, line feeds, carriage returns, and tab characters.)");
            // main truncates tags to 32 characters before they reach this method, so this hint
            // covers other causes of a rejected create.
            System.out.println("Also, the size of the tag should not exceed 32.");
            System.out.println("Please make these changes and try running the program again.\n" +
                    "The program would exit now...");
            System.exit(1);
        }
    }

    /**
     * Looks up tags whose Name matches tagname exactly in the workspace and calls createTag only
     * when none is found. An unsuccessful query is treated the same as zero matches, so it also
     * leads to a create attempt.
     */
    public static void ChkTag(RallyRestApi r, String wspace, String tagname) throws IOException{
        boolean tagfound=false;
        QueryRequest alltags = new QueryRequest("Tag");
        alltags.setWorkspace(wspace);
        alltags.setQueryFilter(new QueryFilter("Name","=",tagname));
        QueryResponse resp=r.query(alltags);
        // Any match counts as found; only zero matches lead to a create attempt.
        if (resp.wasSuccessful() && resp.getResults().size()>=1){
            System.out.println("Tag found...");
            tagfound=true;
        }
        if (tagfound==false) {
            System.out.println("Tag for this testcase is missing..creating now...");
            createTag(r, wspace, tagname);
        }
    }
    /**
     * Creates the test case in testfolderID with the given fields, then attaches the tag named
     * tagx when it is not empty. Returns the relative ref of the new case, or null when the create
     * fails; main does not use the returned value.
     */
    public static String createTestCase(RallyRestApi r, String name, String description,
                                        String tagx, String wspace, String projref, String testfolderID,
                                        String val_input, String val_exp_result,
                                        String priority, String risk ) throws IOException {
        JsonObject newTest = new JsonObject();
        newTest.addProperty("Name", name);
        newTest.addProperty("Description", description);
        newTest.addProperty("TestFolder", testfolderID);
        newTest.addProperty("Project", projref);
        newTest.addProperty("ValidationInput", val_input);
        newTest.addProperty("ValidationExpectedResult", val_exp_result);
        newTest.addProperty("Priority", priority);
        newTest.addProperty("Risk", risk);

        CreateRequest c1 = new CreateRequest("testcase", newTest);
        CreateResponse creating1 = r.create(c1);
        // A failed create prints its errors and returns null.
        String ref_testcase = null;
        if (creating1.wasSuccessful()) {
            ref_testcase = Ref.getRelativeRef(creating1.getObject().get("_ref").getAsString());
            System.out.println("testcase created.");

            if (!tagx.isEmpty()) {
                boolean tagfound=false;
                QueryRequest alltags = new QueryRequest("Tag");
                alltags.setWorkspace(wspace);
                alltags.setQueryFilter(new QueryFilter("Name","=",tagx));
                QueryResponse resp=r.query(alltags);
                // The success message needs exactly one match. With two or more matches tagfound
                // stays false and the warning prints, yet the first result is still used below.
                if (resp.wasSuccessful() && resp.getResults().size()==1){
                    System.out.println("query for tag for this testcase was successful.");
                    tagfound=true;
                }
                if (tagfound==false) System.out.println("The tag wasn't found for this testcase. something weird is going on...");

                JsonArray tags = new JsonArray();
                // The whole first query result is placed in the array; main has already run ChkTag
                // for this name, so a match is expected here.
                tags.add(resp.getResults().get(0));

                System.out.println("Updating testcase tags...");
                JsonObject updatedtesttag = new JsonObject();
                updatedtesttag.add("Tags", tags);
                // The update sets the case's Tags field to this one-element array.
                UpdateRequest updatetag = new UpdateRequest(ref_testcase,updatedtesttag);
                UpdateResponse updatetagresp = r.update(updatetag);
                if (updatetagresp.wasSuccessful()) System.out.println("Tag succeccfully added to the test case");

            }
            else {
                System.out.println("Tag for this testcase is Null...\n" +
                        "Skipping Tag...");
            }
        } else {
            System.out.println("Error occurred creating Test Case: " + String.join(" ", creating1.getErrors()));
        }
        return ref_testcase;
    }

    /**
     * String.split takes a regex, but "//" has no special characters, so it splits on the literal
     * text. For example, "Suite A//Login//Smoke" gives ["Suite A", "Login", "Smoke"]. An empty
     * path gives one empty name, and trailing empty pieces are dropped.
     */
    public static String[] getFolderNames(String s) {

        String t[] = s.split("//");
        return t;
    }

    /**
     * Expects args[0] and args[1] for the RallyRestApi login, args[2] as the workspace name,
     * args[3] as the project name and args[4] as the CSV path. The rally.server system property
     * overrides the default server URL.
     */
    public static void main(String[] args) throws URISyntaxException, IOException, InterruptedException, ClassNotFoundException {
        String proj_ref=null;

        RallyRestApi restApi = new RallyRestApi(new URI(System.getProperty("rally.server", "https://rally1.rallydev.com")), args[0], args[1]);

        // Get the Subscription of the user and related connection detail

        QueryRequest subscriptionRequest = new QueryRequest("Subscriptions");
        subscriptionRequest.setFetch(new Fetch("Name", "Workspaces"));

        QueryResponse subscriptionQueryResponse = restApi.query(subscriptionRequest);

        // Only the first subscription is read. toString on the JSON element keeps the surrounding
        // quotes in the printed name.
        String subName = subscriptionQueryResponse.getResults().get(0).getAsJsonObject().get("Name").toString();
        System.out.println("Read Subscription: " + subName);

        JsonArray myWorkspaces = subscriptionQueryResponse.getResults().get(0).getAsJsonObject().get("Workspaces").getAsJsonArray();
        String ws_found = null;
        // Every workspace is fetched by ref to read its name. If several share the name, the last
        // one wins; if none matches, ws_found stays null and is passed on as the workspace.
        for (int i = 0; i<myWorkspaces.size(); i++) {
            JsonObject workspaceObject = myWorkspaces.get(i).getAsJsonObject();
            String workspaceRef = workspaceObject.get("_ref").getAsString();
            GetRequest workspaceRequest = new GetRequest(workspaceRef);
            workspaceRequest.setFetch(new Fetch("Name"));
            GetResponse workspaceResponse = restApi.get(workspaceRequest);
            JsonObject workspaceObj = workspaceResponse.getObject();
            String workspaceName = workspaceObj.get("Name").getAsString();
            if(workspaceName.equals(args[2])) {
                System.out.printf("Workspace found ==> %s\n",workspaceName);
                ws_found = workspaceRef;
            }
        }
        // User exit if project is not found
        try {
            QueryRequest proj1 = new QueryRequest("Project");
            proj1.setFetch(new Fetch("Name"));
            proj1.setWorkspace( ws_found );
            proj1.setQueryFilter(new QueryFilter("Name", "=", args[3]));
            QueryResponse proj2 = restApi.query(proj1);
            // An empty result makes get(0) throw IndexOutOfBoundsException, which the catch below
            // turns into exit status 1.
            proj_ref = proj2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
            System.out.println("Project " + proj2.getResults().get(0).getAsJsonObject().get("Name").getAsString() + " found.");
        } catch (IndexOutOfBoundsException e) {
            System.out.println("Query for project failed. exiting...");
            restApi.close();
            System.exit(1);
        }

        // Count the records in the TestLink dumped CSV file.
        CsvReader read = new CsvReader(args[4]);
        int num_of_testcases=0;
        while(read.readRecord()) {
            num_of_testcases++;
        }
        // A file with a header and 5 rows gives 6 records, so the count is 5. An empty file gives
        // -1.
        num_of_testcases--; //subtracting "1" for the header row.
        // Re-read the file to ingest the test data in Rally.
        read.close();
        read = new CsvReader(args[4]);
        // i counts every record read. Record 0 is the header and is skipped, so data rows print as
        // 1, 2 and so on.
        int i = 0;
        while( read.readRecord() ) {
            if (i > 0) {
                System.out.println("Testcase# "+i+" out of "+num_of_testcases+"");
                // Columns used: 0 type, 1 name, 2 description, 3 folder path, 4 priority, 5 risk,
                // 6 tag, 9 validation input, 10 expected result. A testcase row therefore needs at
                // least 11 values.
                String[] myarg = read.getValues();
                String typeOfObject = myarg[0];
                String testname = null;
                //CASE 1: Check for testcase
                if (typeOfObject.toLowerCase().equals("testcase")) {
                    testname = myarg[1];
                    String description = myarg[2];
                    String[] folderNames = getFolderNames(myarg[3]);
                    String priority = myarg[4];
                    String risk = myarg[5];
                    String tagname = myarg[6];
                    String validation_input = myarg[9];
                    String validation_expected_result = myarg[10];

                    //Begin the hierarchy TestFolder-->TestSubFolder(s)-->TestCase-->Tags
                    if (testname.isEmpty()) {
                        System.out.println("sth is wrong...Check the csv file again.");
                        Thread.sleep(500L);
                        System.out.println("Program would exit now...");
                        Thread.sleep(500L);
                        restApi.close();
                        System.exit(1);
                    }
                    // Pipe separators become spaces, so "smoke|login" turns into the single tag
                    // "smoke login".
                    if (  tagname.contains("|")) {
                        tagname = tagname.replaceAll("\\|", " ");
                    }
                    // A 40-character tag keeps only characters 0 to 31.
                    if (tagname.length()>32) {
                        tagname = tagname.substring(0,32);
                        System.out.println("The Tag cannot be greater than 32 characters.\n" +
                                "Only first 32 characters will be saved.");
                    }
                    if (!tagname.isEmpty()) {
                        // The tag must exist before createTestCase, which queries it by name to
                        // attach it.
                        ChkTag(restApi, ws_found, tagname);
                    }
                    String tst_folder_ref=null; String testcase_ref=null;

                    // Each level is looked up by name under the previous level's ref and created
                    // when missing. After the loop, tst_folder_ref holds the deepest folder. For
                    // example, "A//B" resolves root A, then B under A.
                    for (int j = 0; j < folderNames.length; j++) {
                        if (j == 0) {
                            try {
                                QueryRequest parent1 = new QueryRequest("TestFolder");
                                parent1.setFetch(new Fetch("Name", "Project" ));
                                parent1.setProject(proj_ref);
                                // Parent equal to "null" limits the match to root folders of the
                                // project, so a same-named subfolder elsewhere is not picked.
                                parent1.setQueryFilter(new QueryFilter("name", "=", folderNames[j]).and(new QueryFilter("Project", "=", proj_ref)).and(new QueryFilter("Parent", "=", "null")));
                                QueryResponse parent2 = restApi.query(parent1);
                                tst_folder_ref = parent2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
                                System.out.println("Parent folder: " + folderNames[j] + " exists.");
                            } catch (IndexOutOfBoundsException e) {
                                // No root match makes get(0) throw, and the folder is created
                                // instead.
                                tst_folder_ref = createTestFolder(restApi, folderNames[j], proj_ref);
                            }
                        } else  {
                            try {
                                QueryRequest subf1 = new QueryRequest("TestFolder");
                                subf1.setFetch(new Fetch("Name", "Parent", "Project" ));
                                subf1.setProject(proj_ref);
                                // The Parent condition uses the ref resolved for the level above,
                                // so equal names under different parents stay separate.
                                subf1.setQueryFilter(new QueryFilter("name", "=", folderNames[j]).and(new QueryFilter("Parent", "=", tst_folder_ref)).and( new QueryFilter("Project","=",proj_ref)));
                                QueryResponse subf2 = restApi.query(subf1);
                                tst_folder_ref = subf2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
                                System.out.println("Subfolder: "+folderNames[j] +" exists.");
                            } catch (IndexOutOfBoundsException e) {
                                tst_folder_ref = createSubFolder(restApi, folderNames[j], proj_ref, tst_folder_ref);
                            }
                        }
                        // A 500 ms pause follows every folder level, whether it was found or
                        // created.
                        Thread.sleep(500L);
                    }
                    // testcase lookup
                    try {
                        QueryRequest testcase1 = new QueryRequest("TestCase");
                        testcase1.setFetch(new Fetch("Name", "TestFolder"));
                        testcase1.setProject(proj_ref);
                        // A case counts as a duplicate when its name, deepest folder and project
                        // all match. An existing case is left unchanged, including its tag.
                        testcase1.setQueryFilter(new QueryFilter("name", "=", testname).and(new QueryFilter("TestFolder", "=", tst_folder_ref)).and( new QueryFilter("Project","=",proj_ref)));
                        QueryResponse testcase2 = restApi.query(testcase1);
                        testcase_ref = testcase2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
                        System.out.println("TestCase: " + testname + " exists.");
                    } catch (IndexOutOfBoundsException e) {
                        // Runs only when the lookup found nothing; the ref it returns is not used.
                        createTestCase(restApi,testname,description, tagname,ws_found,proj_ref,tst_folder_ref, validation_input, validation_expected_result,priority,risk);
                    }

                }
            }
            // Incremented for every record, including the header and non-testcase rows, so the
            // progress number matches the record position.
            i++;
        }
        read.close();
        System.out.println("\nDONE.");
        // The connection is closed only on this normal path; the error paths above close it
        // themselves before exiting.
        restApi.close();
    }

}
