/*
 * Reads a CSV of test cases and creates them in Rally through the REST API. main signs in with the
 * user and password in args[0] and args[1], then turns the workspace name in args[2] and the
 * project name in args[3] into refs. It then walks the CSV named by args[4], one row at a time.
 * For each "testcase" row it makes sure the tag exists, and it finds or creates each folder of the
 * "//"-separated path from the top down. It then creates the test case in the deepest folder
 * unless a case with that name is already there. Whether something exists is decided by catching
 * the IndexOutOfBoundsException that get(0) throws on an empty query result.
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
import net.iharder.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Scanner;

public class export_testcases_to_rally {

    /**
     * Creates a top-level test folder and returns its relative ref. A failed create prints the
     * errors and ends the run.
     */
    public static String createTestFolder(RallyRestApi r, String name, String wspace,String projectid) throws IOException {

        JsonObject tf = new JsonObject();
        tf.addProperty("Name", name);
        tf.addProperty("Project", projectid);
        tf.addProperty("Workspace",wspace);
        CreateRequest c2 = new CreateRequest("testfolder", tf);
        CreateResponse creating2 = r.create(c2);
        if (creating2.wasSuccessful()) {
            System.out.println("ParentFolder: " + name + " Created.");
        } else {
            System.out.println("Error occurred creating Test Folder: " + String.join(" ", creating2.getErrors()));
            System.exit(1);
        }
        // The relative ref is what main passes on as the Parent of the next subfolder level and as
        // the TestFolder of a test case.
        String ref_tf = Ref.getRelativeRef(creating2.getObject().get("_ref").getAsString());

        return ref_tf;
    }

    /**
     * Works like createTestFolder, but sets Parent to parentID, the ref of the folder one level
     * up. A failed create ends the run, so a returned ref always belongs to a folder that was just
     * created.
     */
    public static String createSubFolder(RallyRestApi r, String name, String wspace,String projectid, String parentID) throws IOException {

        JsonObject tf = new JsonObject();
        tf.addProperty("Name", name);
        tf.addProperty("Parent", parentID);
        tf.addProperty("Project", projectid);
        tf.addProperty("Workspace",wspace);
        CreateRequest c2 = new CreateRequest("testfolder", tf);
        CreateResponse creating2 = r.create(c2);
        if (creating2.wasSuccessful()) {
            System.out.println("Subfolder: " + name + " created.");
        } else {
            System.out.println("Error occurred creating Test Folder: " + String.join(" ", creating2.getErrors()));
            System.exit(1);
        }
        String ref_tf = Ref.getRelativeRef(creating2.getObject().get("_ref").getAsString());

        return ref_tf;
    }

    /**
     * Creates a tag in the given workspace and project. If reading the _ref of the response throws
     * NullPointerException, the tag rules are printed and the run ends with status 1.
     */
    public static void createTag(RallyRestApi r, String wspace, String proj, String name) throws IOException {
        JsonObject mytag = new JsonObject();
        try {
            mytag.addProperty("Name", name);
            mytag.addProperty("Workspace", wspace);
            mytag.addProperty("Project", proj);
            CreateRequest mytagc = new CreateRequest("Tag", mytag);
            CreateResponse mytagcc = r.create(mytagc);
            // The result is discarded; the call matters only because a response without an object
            // throws here and reaches the catch below.
            Ref.getRelativeRef(mytagcc.getObject().get("_ref").getAsString());
            if (mytagcc.wasSuccessful()) {
                System.out.println("Tag created.");
            }
        }
        catch(NullPointerException n){
            System.out.println("\n" + "---------------------------------------" + "\n");
            n.printStackTrace();
            System.out.println("PROBLEM WITH TAGS!\n" +
                    "Please make sure the tag only contains string data type (The string data type can contain " +
                    "characters, line feeds, carriage returns, and tab characters.)");
            System.out.println("Also, the size of the tag should not exceed 32.");
            System.out.println("Please make these changes and try running the program again.\n" +
                    "The program would exit now...");
            System.exit(1);
        }

    }

    /**
     * Creates the tag only when the query returns no match.
     */
    public static void ChkTag(RallyRestApi r,String wspace,String proj,String tagname) throws IOException{
        boolean tagfound = false;
        QueryRequest alltags = new QueryRequest("Tag");
        alltags.setWorkspace(wspace);
        alltags.setProject(proj);
        alltags.setQueryFilter(new QueryFilter("Name", "=", tagname));
        QueryResponse resp = r.query(alltags);
        // Any number of matches of one or more counts as found. A failed query counts as not found
        // and leads to a create.
        if(resp.wasSuccessful() && (resp.getResults().size()>=1)) {
            System.out.println("Tag found...");
            tagfound = true;
        }

        if(!tagfound){
            System.out.println("Tag for this testcase is missing..creating now...");
            createTag(r,wspace,proj,tagname);
        }
    }

    /**
     * Creates the testcase first and attaches the tag in a second update. Type and Method come
     * from CSV columns 5 and 6, as main passes them.
     */
    public static String createTestCase(RallyRestApi r, String name, String description, String tagx, String wspace_ref, String projref,
                                        String testfolderID,String val_input,String val_exp_result, String type, String method) throws IOException {

        // All fields go into one create request, with the description, validation input and
        // expected result taken as read from the CSV.
        JsonObject newTest = new JsonObject();
        newTest.addProperty("Name", name);
        newTest.addProperty("Description", description);
        newTest.addProperty("TestFolder", testfolderID);
        newTest.addProperty("Project",projref);
        newTest.addProperty("Workspace",wspace_ref);
        newTest.addProperty("ValidationInput",val_input);
        newTest.addProperty("ValidationExpectedResult",val_exp_result);
        newTest.addProperty("Type",type);
        newTest.addProperty("Method",method);
        CreateRequest c1 = new CreateRequest("testcase", newTest);
        CreateResponse creating1 = r.create(c1);
        String ref_testcase = null;

        if (creating1.wasSuccessful()) {
            ref_testcase = Ref.getRelativeRef(creating1.getObject().get("_ref").getAsString());
            System.out.println("testcase created.");

            // main calls ChkTag for every non-empty tag name before this point, so the tag should
            // already exist by the time this lookup runs.
            if(!tagx.isEmpty()) {
                QueryResponse resp;
                boolean tagfound = false;
                QueryRequest alltags = new QueryRequest("Tag");
                alltags.setWorkspace(wspace_ref);
                alltags.setProject(projref);
                alltags.setQueryFilter(new QueryFilter("Name", "=", tagx));
                resp = r.query(alltags);
                // Unlike ChkTag, only exactly one match counts as found here.
                if(resp.wasSuccessful() && (resp.getResults().size()==1)) {
                    System.out.println("query for tag for this testcase was successful.");
                    tagfound = true;
                }
                if(!tagfound){
                    System.out.println("The tag wasn't found for this testcase. something weird is going on...");
                }

                // The update sends a Tags array that holds just the first result of the tag query.
                JsonArray tags = new JsonArray();
                tags.add(resp.getResults().get(0));

                System.out.println("Updating testcase tags...");
                JsonObject updatedtesttag = new JsonObject();
                updatedtesttag.add("Tags",tags);
                UpdateRequest updatetag = new UpdateRequest(ref_testcase,updatedtesttag);
                UpdateResponse updatetagresp = r.update(updatetag);
                if(updatetagresp.wasSuccessful()){
                    System.out.println("Tag succeccfully added to the test case");
                }
            }
            else {
                System.out.println("Tag for this testcase is Null...\nSkipping Tag...");
            }
        } else {
            System.out.println("Error occurred creating Test Case: " + String.join(" ", creating1.getErrors()));
        }

        // Null when the create fails; main does not use the returned ref.
        return ref_testcase;
    }

    // Folder path segments are separated by "//"
    public static String[] getFolderNames(String s){

        // For example, "Regression//Login//Smoke" gives three names, top folder first. A value
        // without "//" gives one top-level folder, and an empty cell gives a single empty name.
        String[] t = s.split("//");
        return t;
    }

    /**
     * Returns the current time as year-month-day, a literal T, then hours:minutes:seconds, in the
     * default time zone; nothing in this class calls it.
     */
    public static String getDateTime()
    {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Replaces user.password in rally.properties in the working directory with the Base64 text of
     * the Java-serialized string, printing both forms, then writes the whole file back with a
     * comment header. main does not call it.
     */
    public static void pwd_encrypt() throws IOException{
        Properties props = new Properties();
        InputStream inp = null;
        File f = new File("rally.properties");
        inp = new FileInputStream(f);
        props.load(inp);
        inp.close();

        String s = props.getProperty("user.password");
        System.out.println("unencrypted: "+s);
        String newpw = Base64.encodeObject(s);
        System.out.println("excrypted: "+newpw);
        props.setProperty("user.password", newpw);
        OutputStream out = new FileOutputStream(f);
        props.store(out, "Rally login details");
        out.close();

    }

    /**
     * Expects at least five arguments: user, password, workspace name, project name and CSV path.
     * Fewer arguments make the args access throw.
     */
    public static void main(String[] args)throws URISyntaxException, IOException, InterruptedException, ClassNotFoundException {

        String proj_ref=null;
        String Wspace_ref=null;
        Scanner scan = new Scanner(System.in);

        System.out.println("Welcome!\n-------------"+"\n"+"This is a Rally application to import testcases into Rally."+"\n");

        // The server comes from the rally.server system property and falls back to a fixed host
        // when the property is unset.
        RallyRestApi restApi = new RallyRestApi(new URI(System.getProperty("rally.server", "https://rally1.rallydev.com")), args[0], args[1]);

        //this block gets the name of the subscription
        QueryRequest subscriptionRequest = new QueryRequest("Subscriptions");
        subscriptionRequest.setFetch(new Fetch("Name", "Workspaces"));
        QueryResponse subscriptionQueryResponse = restApi.query(subscriptionRequest);
        // Only the first subscription returned is used. toString on the JSON element keeps the
        // quotes around the name in the printed text.
        String subName = subscriptionQueryResponse.getResults().get(0).getAsJsonObject().get("Name").toString();
        System.out.println("Read Subscription: "+subName);

        //this block reads the workspace/s of the subscription
        JsonArray myWorkspaces = subscriptionQueryResponse.getResults().get(0).getAsJsonObject().get("Workspaces").getAsJsonArray();
        // Each workspace needs its own get request to read its name. If several workspaces match
        // args[2], the last one wins; if none match, Wspace_ref stays null.
        for (int i = 0; i < myWorkspaces.size(); i++) {
            JsonObject workspaceObject = myWorkspaces.get(i).getAsJsonObject();
            String workspaceRef = workspaceObject.get("_ref").getAsString();
            GetRequest workspaceRequest = new GetRequest(workspaceRef);
            workspaceRequest.setFetch(new Fetch("Name"));

            GetResponse workspaceResponse = restApi.get(workspaceRequest);
            JsonObject workspaceObj = workspaceResponse.getObject();
            String workspaceName = workspaceObj.get("Name").getAsString();

            if(workspaceName.equals(args[2])) {
                System.out.printf("Workspace found ==> %s\n", workspaceName);
                Wspace_ref = workspaceRef;
            }

        }

        try {
            QueryRequest proj1 = new QueryRequest("Project");
            proj1.setFetch(new Fetch("Name"));
            proj1.setWorkspace(Wspace_ref);
            proj1.setQueryFilter(new QueryFilter("Name", "=", args[3]));
            proj1.setWorkspace(Wspace_ref);
            QueryResponse proj2 = restApi.query(proj1);
            // An empty result makes get(0) throw, which is how a missing project ends the run. If
            // several projects share the name, the first match is taken.
            proj_ref = proj2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
            System.out.println("Project found.");
        } catch (IndexOutOfBoundsException e) {

            System.out.println("Project Not Found.");
            System.exit(1);
        }

        // Count records, excluding the header row
        CsvReader read = new CsvReader(args[4]);
        int num_of_testcases=0;

        while (read.readRecord()) {
            num_of_testcases++;
        }
        // For example, a file with a header and three test rows gives four records, so the count
        // is 3.
        num_of_testcases-=1;
        read.close();

        // The reader is reopened because the counting pass read to the end of the file.
        read = new CsvReader(args[4]);
        int i=0;
        while (read.readRecord())
        {
            // i counts every record read, so i=0 is the header and i is the data row's position,
            // even for rows that are skipped by type.
            if(i>0) {
                System.out.println("Testcase# "+i+" out of "+num_of_testcases);
                String[] myarg = read.getValues();
                // Column layout: 0 type, 1 name, 3 description, 4 folder path, 5 type, 6 method, 7
                // tag, 8 validation input, 9 expected result; column 2 is never read. A row with
                // fewer than ten columns throws here.
                String typeOfObject = myarg[0];
                String testname=null;

                // The comparison ignores case. Rows of any other type are counted in the progress
                // line but otherwise skipped.
                if (typeOfObject.toLowerCase().equals("testcase")) {

                    testname = myarg[1];
                    String description = myarg[3];
                    String[] folderNames= getFolderNames(myarg[4]);
                    String type = myarg[5];
                    String method = myarg[6];
                    String tagname = myarg[7];
                    String validation_input = myarg[8];
                    String validation_expected_result = myarg[9];

                    if(testname.isEmpty()){
                        System.out.println("An essential object (testname) has been left empty...\nPlease review the csv file.");
                        Thread.sleep(1000);
                        System.out.println("Program would exit now...");
                        Thread.sleep(1000);
                        System.exit(1);
                    }

                    // A longer tag keeps only characters 0 to 31; for example, a 40-character name
                    // loses its last 8. The cut name is then used both to check and to attach the
                    // tag.
                    if(tagname.length()>32){
                        tagname = tagname.substring(0,32);
                        System.out.println("The Tag cannot be greater than 32 characters.\nOnly first 32 characters will be saved.");
                    }

                    if(!tagname.isEmpty()) {
                        ChkTag(restApi,Wspace_ref,proj_ref, tagname);
                    }

                    String tst_folder_ref = null;
                    String testcase_ref = null;
                    // tst_folder_ref carries the ref of the folder found or created at level j-1
                    // into level j, so after the loop it points at the deepest folder of the path.
                    for(int j=0; j<folderNames.length;j++) {

                        if (j == 0) {
                            try {
                                QueryRequest parent1 = new QueryRequest("TestFolder");
                                parent1.setFetch(new Fetch("Name","Project"));
                                parent1.setWorkspace(Wspace_ref);
                                parent1.setProject(proj_ref);
                                // Requiring a null Parent limits the match to top-level folders,
                                // so a same-named subfolder elsewhere in the project is not picked
                                // up.
                                parent1.setQueryFilter(new QueryFilter("name", "=", folderNames[j])
                                        .and(new QueryFilter("Project", "=", (proj_ref)))
                                        .and(new QueryFilter("Parent", "=","null")));

                                QueryResponse parent2 = restApi.query(parent1);

                                tst_folder_ref = parent2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
                                System.out.println("Parent folder: "+folderNames[j]+" exists.");

                            } catch (IndexOutOfBoundsException e) {
                                tst_folder_ref = createTestFolder(restApi, folderNames[j], Wspace_ref, proj_ref);
                            }
                        }
                        else {
                            try {
                                QueryRequest subf1 = new QueryRequest("TestFolder");
                                subf1.setFetch(new Fetch("Name", "Parent", "Project"));
                                subf1.setWorkspace(Wspace_ref);
                                subf1.setProject(proj_ref);
                                // Matching on Parent keeps same-named folders under different
                                // parents apart, so each level attaches under the folder chosen
                                // one level up.
                                subf1.setQueryFilter(new QueryFilter("name", "=", folderNames[j])
                                        .and(new QueryFilter("Parent", "=", tst_folder_ref))
                                        .and(new QueryFilter("Project", "=", (proj_ref))));

                                QueryResponse subf2 = restApi.query(subf1);

                                tst_folder_ref = subf2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
                                System.out.println("Subfolder: " + folderNames[j] + " exists.");

                            } catch (IndexOutOfBoundsException e) {
                                tst_folder_ref = createSubFolder(restApi, folderNames[j], Wspace_ref, proj_ref, tst_folder_ref);
                            }
                        }
                        // Pauses half a second after each folder level before going deeper.
                        Thread.sleep(500);

                    }

                    // A case counts as existing only if it has this name and sits in the deepest
                    // folder of this project. An existing case is left as it is, so a second run
                    // over the same CSV creates nothing new for rows that were already imported.
                    try {
                        QueryRequest testcase1 = new QueryRequest("TestCase");
                        testcase1.setFetch(new Fetch("Name", "TestFolder"));
                        testcase1.setWorkspace(Wspace_ref);
                        testcase1.setProject(proj_ref);
                        testcase1.setQueryFilter(new QueryFilter("name", "=", testname)
                                .and(new QueryFilter("TestFolder", "=", (tst_folder_ref)))
                                .and(new QueryFilter("Project", "=", (proj_ref))));

                        QueryResponse testcase2 = restApi.query(testcase1);

                        testcase_ref = testcase2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
                        System.out.println("TestCase: "+testname+" exists.");

                    } catch (IndexOutOfBoundsException e) {
                        createTestCase(restApi, testname, description, tagname, Wspace_ref, proj_ref, tst_folder_ref,
                                validation_input,validation_expected_result,type,method);
                    }
                }


            }
            i++;
        }
        read.close();
        System.out.println("\n"+"DONE.");
        // Closes the API connection once every record has been processed.
        restApi.close();
    }
}
