/*
 * Reads test results from a CSV file and records them in Rally through its REST API. main loads
 * the login, workspace, project, release, test set and build from a properties file, resolves the
 * workspace and project refs, then finds or creates the test set and attaches the release to it.
 * For each CSV row after the header, check_testcases_testfolders walks the folder path, finding or
 * creating each folder, and then finds or creates the test case. createResult removes earlier
 * results for the same test case, build and test set, creates a new one, and appends the test case
 * to a JsonArray shared with main. The test cases and the collected result refs are written onto
 * the test set only when that array's size equals the CSV row count. Many lookups treat an
 * IndexOutOfBoundsException from an empty result list as "not found", and the folder and test set
 * creators close the connection and exit the process when Rally rejects them.
 */
import com.csvreader.CsvReader;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallydev.rest.RallyRestApi;
import com.rallydev.rest.request.CreateRequest;
import com.rallydev.rest.request.DeleteRequest;
import com.rallydev.rest.request.GetRequest;
import com.rallydev.rest.request.QueryRequest;
import com.rallydev.rest.request.UpdateRequest;
import com.rallydev.rest.response.CreateResponse;
import com.rallydev.rest.response.DeleteResponse;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * The class has only static methods and no fields, so state passes between steps only through
 * arguments, return values, and the JsonArray and ArrayList that main creates and hands down.
 */
public class export_TC_TR_to_Rally {

	// This function checks if all the testcases and all their parent folders exist. else it creates the testcases.
	public static String check_testcases_testfolders(RallyRestApi r, String tstname, String desc, String tagx, 
			String val_in, String val_res, String[] folderNames, String Type, String Method, String wspace, String proj_ref) 
	        throws IOException, URISyntaxException {

		// This changes the client that main shares across all calls. The workspace, project,
		// release and test set requests that main makes before the first CSV row therefore run
		// with whatever version the client had before this point.
		r.setWsapiVersion("1.37");
        r.setApplicationName("Export testcases and their results into rally");
		
		// Stays null if createTestCase fails, and main then passes that null on to createResult.
		String testCaseRef = null;
		// Holds the ref of the folder resolved most recently, and each subfolder lookup uses it as
		// the Parent, so folderNames must run from root to leaf. For example, {"A","B","C"}
		// resolves A at top level, then B under A, then C under B, and the test case goes into C.
		// If folderNames is empty, the loop never runs and the test case query filters on a null
		// folder.
		String folder_ref = null;
		
		// looping through all the testfolders and subfolders
		for(int j=0;j<folderNames.length;j++) {
			// This is the parent folder (at position 0)
			if(j==0) {
				try { // Query for parent test case folder 
					QueryRequest parent1 = new QueryRequest("TestFolder");
		            parent1.setFetch(new Fetch("Name", "Project"));
		            parent1.setWorkspace(wspace);
		            parent1.setProject(proj_ref);
		            // Parent = "null" limits the match to top-level folders, so a nested folder
		            // with the same name is not taken for the root.
		            parent1.setQueryFilter(new QueryFilter("name", "=", folderNames[j]).and(new QueryFilter("Project", "=", proj_ref)).and(new QueryFilter("Parent", "=", "null")));
		            QueryResponse parent2 = r.query(parent1);
		            // get(0) on an empty result list throws IndexOutOfBoundsException, which the
		            // catch below treats as "missing". When several folders match, the first one
		            // returned is used.
		            folder_ref = parent2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
		            System.out.println("Parent folder: " + folderNames[j] + " found.");
				} catch(IndexOutOfBoundsException e) {
					System.out.println("The Parent folder: " + folderNames[j] + " not found. \nCreating it now...");
					// create the folder
					folder_ref = createTestFolder(r, folderNames[j], wspace, proj_ref);
				}
			}else { // This is a sub folder
				try { // Query for sub test case folder
					QueryRequest subf1 = new QueryRequest("TestFolder");
					subf1.setFetch(new Fetch("Name","Parent","Project"));
					subf1.setWorkspace(wspace);
					subf1.setProject(proj_ref);
					// Because the filter includes the current parent's ref, a folder with the same
					// name under a different parent does not match and a new one is created here.
					subf1.setQueryFilter(new QueryFilter("name", "=", folderNames[j]).and(new QueryFilter("Parent", "=", folder_ref)).and(new QueryFilter("Project", "=", proj_ref)));
					QueryResponse subf2 = r.query(subf1);
					folder_ref = subf2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
					System.out.println("subfolder: " + folderNames[j] + " found.");
				} catch(IndexOutOfBoundsException e) {
					// The catch passes the current folder_ref to createSubFolder as the parent,
					// then overwrites folder_ref with the new child's ref so the next level nests
					// under it.
					System.out.println("The subfolder: " + folderNames[j] + " not found. \nCreating it now...");
					// create the sub folder
					folder_ref = createSubFolder(r, folderNames[j], wspace, proj_ref, folder_ref);
				}
			}
		}
		// Query for test case
		try {
	        QueryRequest testCaseRequest = new QueryRequest("TestCase");
	        testCaseRequest.setFetch(new Fetch("Name","testfolder","FormattedID","Type","Method"));
	        testCaseRequest.setWorkspace(wspace);
	        testCaseRequest.setProject(proj_ref);
	        // All four of name, folder, Type and Method must match. A case with the same name but
	        // a different Type or Method causes a second test case to be created in the same
	        // folder, and an existing match is reused without updating its description, tag or
	        // validation fields.
	        testCaseRequest.setQueryFilter(new QueryFilter("Name", "=", tstname).and(new QueryFilter("testfolder", "=", folder_ref).and(new QueryFilter("Type", "=", Type).and(new QueryFilter("Method", "=", Method)))));
	        QueryResponse testCaseQueryResponse = r.query(testCaseRequest);
	        testCaseRef = testCaseQueryResponse.getResults().get(0).getAsJsonObject().get("_ref").getAsString();     
	        System.out.println("TestCase found.");
		} catch(IndexOutOfBoundsException e) {
			System.out.println("The testcase " + tstname + " not found. \nCreating the testcase now...");
			// createTestCase is called from inside the catch block, so any exception it throws,
			// including one from its own tag lookup, leaves this method.
			testCaseRef = createTestCase(r, tstname, desc, tagx, wspace, proj_ref, folder_ref, val_in, val_res, Type, Method);
		}
		
		return testCaseRef;
	}
	
	// This function creates the test result
	public static String createResult(RallyRestApi r, String verdict, String build, String wspace_ref, 
			String proj_ref, JsonArray testcases, String testCaseRef, String testset_ref) throws IOException {
		
		// Each pass deletes one result that matches on test case, build and test set, then queries
		// again. When nothing matches, get(0) throws and the catch ends the loop. If a delete is
		// rejected, del2 is false and the loop stops, leaving the rest in place.
		try {
			DeleteResponse del2;
			do {
				QueryRequest resultexist1 = new QueryRequest("TestCaseResult");
		        resultexist1.setWorkspace(wspace_ref);
		        resultexist1.setProject(proj_ref);
		        // The new result created below carries no TestSet until testresult_to_testset
		        // runs, so only results already attached to this test set by an earlier run are
		        // matched here.
		        resultexist1.setQueryFilter(new QueryFilter("TestCase", "=", testCaseRef).and(new QueryFilter("Build", "=", build)).and(new QueryFilter("TestSet", "=", testset_ref)));
		        QueryResponse resultexist2 = r.query(resultexist1);
		        String result_ref = resultexist2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
		        DeleteRequest del1 = new DeleteRequest(result_ref);
		        del2 = r.delete(del1);
		        if(del2.wasSuccessful()) {
		        	System.out.println("TestCaseResult already existed for this build and testset...Deleting it and creating a new testcaseresult in its place...");
		        }
			}while(del2.wasSuccessful());
		}catch(IndexOutOfBoundsException e) {
			// This is the normal exit from the delete loop, including the first pass when no old
			// result existed. It only prints a blank line.
			System.out.println("");
		}
		
		System.out.println("Creating Test Case Result...");
		JsonObject newTestCaseResult = new JsonObject();
        newTestCaseResult.addProperty("Verdict", verdict);
        // getDateTime supplies local time with no zone offset.
        newTestCaseResult.addProperty("Date", getDateTime());
        newTestCaseResult.addProperty("Build", build);
        // The test set is not set here. The link is made later in testresult_to_testset, after
        // every CSV row has been handled.
        newTestCaseResult.addProperty("TestCase", testCaseRef);
        newTestCaseResult.addProperty("Workspace", wspace_ref);
        newTestCaseResult.addProperty("Project", proj_ref);

        CreateRequest createRequest = new CreateRequest("testcaseresult", newTestCaseResult);
        CreateResponse createResponse = r.create(createRequest);

        // a rejected result is not counted, so main reports a PROBLEM and leaves the testset as it is
        if (!createResponse.wasSuccessful()) {
            String[] createErrors = createResponse.getErrors();
            System.out.println("Error occurred creating Test results: ");
            for (int i = 0; i < createErrors.length; i++) {
                System.out.println(createErrors[i]);
            }
            // Returning here skips the append to testcases further down, so the shared array grows
            // only for results that were created.
            return null;
        } else {
            System.out.println(String.format("Created %s", createResponse.getObject().get("_ref").getAsString()));
            
            // Query for test case result
            String ref = Ref.getRelativeRef(createResponse.getObject().get("_ref").getAsString());
            System.out.println(String.format("\nReading Test Case Result %s...", ref));

            // The read-back fetches only Date and Verdict so they can be echoed. It has no effect
            // on what is returned.
            GetRequest getRequest = new GetRequest(ref);
            getRequest.setFetch(new Fetch("Date", "Verdict"));

            GetResponse getResponse = r.get(getRequest);
            JsonObject obj = getResponse.getObject();
            
            System.out.println(String.format("Test Case Result: Date = %s, Verdict = %s", obj.get("Date").getAsString(), obj.get("Verdict").getAsString()));
        }
        // The full _ref string is returned as given, whereas the folder and test case refs are
        // converted to relative refs.
        String testresult_ref = createResponse.getObject().get("_ref").getAsString();
        JsonObject testcase = new JsonObject();
        testcase.addProperty("_ref", testCaseRef);
        testcase.addProperty("Workspace", wspace_ref);
        testcase.addProperty("Project", proj_ref);
		// One entry is added per successful result. A test case named on two rows therefore
		// appears twice in testcases, and each entry is an object whose _ref points to the test
		// case.
		testcases.add(testcase);

		return testresult_ref;
	}
	
	// This function creates a test folder if one does not exist
	public static String createTestFolder(RallyRestApi r, String name, String wspace, String projectid) throws IOException {
		// No Parent is set, which makes this a top-level folder, matching the Parent = "null"
		// lookup in check_testcases_testfolders.
		JsonObject tf = new JsonObject();
        tf.addProperty("Name", name);
        tf.addProperty("Project", projectid);
		tf.addProperty("Workspace", wspace);
        CreateRequest c2 = new CreateRequest("testfolder", tf);
        CreateResponse creating2 = r.create(c2);
        if(creating2.wasSuccessful()) {
        	System.out.println("ParentFolder: " + name + " Created.");
        }else {
        	// If creation is rejected, the whole run stops with status 1 after the connection is
        	// closed, so nothing after this point sees a failed folder.
        	System.out.println("Error occurred creating Test Folder: " + String.join(" ", creating2.getErrors()));
        	r.close();
        	System.exit(1);
        }
        // The relative ref is returned because callers use it as the Parent of subfolders and as
        // the TestFolder of test cases.
        String ref_tf = Ref.getRelativeRef(creating2.getObject().get("_ref").getAsString());
        return ref_tf;
        
	}
	
	// This function creates a sub folder if one does not exist
	public static String createSubFolder(RallyRestApi r, String name, String wspace_ref, 
			String project_ref, String parent_ref) throws IOException {
		JsonObject tf = new JsonObject();
        tf.addProperty("Name", name);
        // parent_ref is the ref of the folder one level up, as resolved or created by the previous
        // loop step in check_testcases_testfolders.
        tf.addProperty("Parent", parent_ref);
        tf.addProperty("Project", project_ref);
        tf.addProperty("Workspace", wspace_ref);
        CreateRequest c2 = new CreateRequest("testfolder", tf);
        CreateResponse creating2 = r.create(c2);
        if(creating2.wasSuccessful()) {
        	System.out.println("Subfolder: " + name + " created.");
        }else {
        	System.out.println("Error occurred creating Test Folder: " + String.join(" ", creating2.getErrors()));
        	r.close();
        	System.exit(1);
        }
        String ref_tf = Ref.getRelativeRef(creating2.getObject().get("_ref").getAsString());
        return ref_tf;
	}
	
	// This function creates the tag if its not found
	public static void createTag(RallyRestApi r, String wspace, String proj, String name) throws IOException {
		try {
			JsonObject mytag = new JsonObject();
			mytag.addProperty("Name", name);
			mytag.addProperty("Workspace", wspace);
			mytag.addProperty("Project", proj);
			CreateRequest mytagc = new CreateRequest("Tag", mytag);
	        CreateResponse mytagcc = r.create(mytagc);
	        Ref.getRelativeRef(mytagcc.getObject().get("_ref").getAsString());
	        if(mytagcc.wasSuccessful()) {
	        	System.out.println("Tag created.");
	        }
		}catch(NullPointerException n) {
			// Only a NullPointerException raised while building or reading the tag creation is
			// handled here. The run prints guidance and ends with status 1.
			n.printStackTrace();
			System.out.println("PROBLEM WITH CREATING THE TAG!\nPlease make sure the tag only contains string data type (The string data type can contain characters, line"
					+ " feeds, carriage returns, and tab characters.)");
			System.out.println("Also, the size of the tag should not exceed 32.");
			System.out.println("The program would exit now...");			
			r.close();
			System.exit(1);
		}

	}
	
	// This function checks if the tag exists in the workspace and project, and creates it if not
	public static void ChkTag(RallyRestApi r, String wspace, String proj, String tagname) throws IOException {
		boolean tagfound = false;
		// query for all tags using specific workspace and project
		QueryRequest alltags = new QueryRequest("Tag");
		alltags.setWorkspace(wspace);
		alltags.setProject(proj);
		alltags.setQueryFilter(new QueryFilter("Name", "=", tagname));
		QueryResponse resp = r.query(alltags);
		if (resp.wasSuccessful()) {
			// Any number of matches counts as present here, while createTestCase later requires
			// exactly one.
			if(resp.getResults().size() >= 1) {
				System.out.println("Tag found...");
				tagfound = true;
			}
		}
		if(!tagfound) {
			System.out.println("Tag for this testcase is missing..creating now...");
			// createTag either creates the tag or ends the process, so when this returns normally
			// the tag exists for the lookup that follows.
			createTag(r, wspace, proj, tagname);
		}
	}
	
	// This function creates new test case
	public static String createTestCase(RallyRestApi r, String name, String description, String tagx, 
			String wspace_ref, String projref, String testfolderID, String val_input, String val_exp_result,
			String type, String method) throws IOException {
	
        JsonObject newTest = new JsonObject();
        newTest.addProperty("Name", name);
        newTest.addProperty("Description", description);
        // testfolderID is null when the CSV row gives no folder path.
        newTest.addProperty("TestFolder", testfolderID);
        newTest.addProperty("Project", projref);
        newTest.addProperty("Workspace", wspace_ref);
        newTest.addProperty("ValidationInput", val_input);
        newTest.addProperty("ValidationExpectedResult", val_exp_result);
        newTest.addProperty("Type", type);
        newTest.addProperty("Method", method);
        
        CreateRequest c1 = new CreateRequest("testcase", newTest);
        CreateResponse creating1 = r.create(c1);
        String ref_testcase = null;
        if(creating1.wasSuccessful()) {
        	ref_testcase = Ref.getRelativeRef(creating1.getObject().get("_ref").getAsString());
        	System.out.println("testcase created.");
        	// An empty tag column skips tagging. The test case is still created and its ref
        	// returned.
        	if(!(tagx.isEmpty())) {
        		// make sure the tag exists before adding it
        		ChkTag(r, wspace_ref, projref, tagx);
        		
				// query for tag to add to the testcase
        		boolean tagfound = false;
        		// The tag is queried again because ChkTag may have just created it and does not
        		// return it. The tag object is needed for the Tags array.
        		QueryRequest tg = new QueryRequest("Tag");
        		tg.setWorkspace(wspace_ref);
        		tg.setProject(projref);
        		tg.setQueryFilter(new QueryFilter("Name", "=", tagx));
        		QueryResponse resp = r.query(tg);
        		if (resp.wasSuccessful()) {
        			// Exactly one match is required to count as found. With two or more tags of
        			// the same name, the warning is printed but the first result is still used
        			// below.
        			if(resp.getResults().size() == 1) { 
        				System.out.println("The tag: " + tagx + " is found.");
        				tagfound = true;
        			}
        		}
        		if(!tagfound) {
        			System.out.println("The tag wasn't found for this testcase. something weird is going on...");
        		}
        		JsonArray tags = new JsonArray();
        		// If the query returned no tags, get(0) throws IndexOutOfBoundsException, which is
        		// not caught in this method.
        		tags.add(resp.getResults().get(0));
        		
        		// update testcases to include tag
        		System.out.println("Updating testcase tags...");
        		JsonObject updatedtesttag = new JsonObject();
        		// The update sends a Tags array holding only this one tag object.
        		updatedtesttag.add("Tags", tags);
        		UpdateRequest updatetag = new UpdateRequest(ref_testcase, updatedtesttag);
        		UpdateResponse updatetagresp = r.update(updatetag);
        		if(updatetagresp.wasSuccessful()) {
        			System.out.println("Tag successfully added to the test case");
        		}
        	}else {
        		System.out.println("Tag for this testcase is Null...\nSkipping Tag...");
        	}
        }else {
        	// On rejection, ref_testcase stays null and is returned. Unlike folder and test set
        	// creation, the run is not stopped here.
        	System.out.println("Error occurred creating Test Case: " + String.join(" ", creating1.getErrors()));
        }
        
        return ref_testcase;
	}
	
	// This function creates the test set if it does not exists.
	public static String createTestSet(RallyRestApi r, String wspace_ref, String proj_ref, 
			String testsetname) throws IOException, InterruptedException {
		String testset_ref = null;
		try{
			QueryRequest testset = new QueryRequest("TestSet");
	        testset.setFetch(new Fetch("Name"));
	        testset.setWorkspace(wspace_ref);
	        testset.setProject(proj_ref);
	        // The test set is matched by name alone within the workspace and project, and the
	        // first match is used.
	        testset.setQueryFilter(new QueryFilter("Name", "=", testsetname));
	        QueryResponse ts_resp = r.query(testset);
	        testset_ref = ts_resp.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
	        System.out.println("TestSet was found.");
		}catch(IndexOutOfBoundsException e) {
			System.out.println("TestSet was not found.");
			System.out.println("Creating a new TestSet now...");
			JsonObject mytestset = new JsonObject();
			mytestset.addProperty("Name", testsetname);
			// A newly created test set starts in the Defined schedule state.
			mytestset.addProperty("ScheduleState", "Defined");
			mytestset.addProperty("Workspace", wspace_ref);
			mytestset.addProperty("Project", proj_ref);
			CreateRequest ct = new CreateRequest("testset", mytestset);
			CreateResponse cr = r.create(ct);
			if (cr.wasSuccessful()) {
				System.out.println("\nTestSet with name: " + testsetname + " successfully created.");
			}else {
				System.out.println("Error occurred creating Test Set: " + String.join(" ", cr.getErrors()));
				r.close();
				System.exit(1);
			}
			// Both the found and the created paths return the _ref string as given, without
			// converting it to a relative ref.
			testset_ref = cr.getObject().get("_ref").getAsString();
		}
		return testset_ref;
	}
	
	// This function adds all the testcases to the testset
	public static void testcases_to_testset(RallyRestApi r, String wspace_ref, String proj_ref, 
			JsonArray testcases, String testset_ref) throws IOException {

		System.out.println("\nAdding testcases to the testset now...");
		JsonObject testCasesUpdate = new JsonObject();
		// The whole array goes in one update. It holds one entry per successful result, so a test
		// case repeated in the CSV is listed more than once.
		testCasesUpdate.add("TestCases", testcases);
		testCasesUpdate.addProperty("Workspace", wspace_ref);
		testCasesUpdate.addProperty("Project", proj_ref);
		
		UpdateRequest testCasesUpdateRequest = new UpdateRequest(testset_ref, testCasesUpdate);
		UpdateResponse testCasesUpdateResponse = r.update(testCasesUpdateRequest);
		
		// A rejected update prints nothing, and main continues on to attach the results.
		if(testCasesUpdateResponse.wasSuccessful()) {
			System.out.println("testcases successfully added to testset: " + testset_ref + "\n");
		}
	}
	
	// This function adds all the testcases results to the testset
	public static void testresult_to_testset(RallyRestApi r, String wspace_ref, String proj_ref,
			ArrayList<String> testres_refs, String testset_ref) throws IOException {

		System.out.println("Adding results to the testset now...\n");
		// One update is sent per result. main calls this only when every row produced a result, so
		// the list holds one ref per CSV row, in file order.
		for(String testres_ref:testres_refs) {
			JsonObject resultUpdate = new JsonObject();
			System.out.println("test result: " + testres_ref);
			resultUpdate.addProperty("TestSet", testset_ref);
			resultUpdate.addProperty("Project", proj_ref);
			resultUpdate.addProperty("Workspace", wspace_ref);
			UpdateRequest req = new UpdateRequest(testres_ref, resultUpdate);
			UpdateResponse resp = r.update(req);
			if(resp.wasSuccessful()) {
				System.out.println("successfully added to testset: " + testset_ref + "\n");
			}
		}
		// This banner prints whatever the individual updates returned.
		System.out.println("----------------------------------\nResults successfully added to TestSet\n----------------------------------");
	}
	
	// This function gets the folder names from the csv file
	public static String[] getFolderName(String s) {
		// An empty path column gives a zero-length array, so check_testcases_testfolders skips the
		// folder loop and looks for the test case with no folder.
		String[] foldername = new String[0];
		if(s.isEmpty()) {
			return foldername;
		}else {
			// Splitting on "//" turns "Root//Sub//Leaf" into {"Root","Sub","Leaf"}. Trailing empty
			// pieces are dropped by split, but a leading "//" produces an empty first name.
			String t[] = s.split("//");
			return t;
		}
	}
	
	// This function gets the date and time in specified format
	public static String getDateTime() {
        Date date1 = new Date();
        // No time zone is set on the formatter, so the JVM's local time is written with no offset,
        // in the form year-month-day, then T, then hours:minutes:seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return(sdf.format(date1));
	}
	
	// This function adds the release to the testset
	public static void addReleasetoTestSet(RallyRestApi r, String wspace_ref, String release_name, 
			String testset_Ref, String project_ref) throws IOException, InterruptedException {
		// Query for list of all releases in this project
		QueryRequest releaseQuery = new QueryRequest("release");
		releaseQuery.setWorkspace(wspace_ref);
		releaseQuery.setProject(project_ref);
		// The project filter repeats setProject so that releases are taken from this project only.
		releaseQuery.setQueryFilter(new QueryFilter("project", "=", project_ref));
		QueryResponse resp = r.query(releaseQuery);
		
		String temp_ref = null;
		if(resp.wasSuccessful()) {
            // Every release is checked, so if several share the wanted name, the last one in the
            // results wins.
            for(JsonElement result : resp.getResults()) {
                JsonObject temp = result.getAsJsonObject();
                if(temp.get("Name").getAsString().equals(release_name)) {
                	temp_ref = temp.get("_ref").getAsString();
                }
            }
        }
		JsonObject releaseUpdate = new JsonObject();
		// When no name matched, temp_ref is null and Gson stores a JSON null for Release in the
		// update body.
		releaseUpdate.addProperty("Release", temp_ref);
		UpdateRequest req = new UpdateRequest(testset_Ref, releaseUpdate);
		UpdateResponse respo = r.update(req);
		
		if(respo.wasSuccessful()) {
			// The message is worded conditionally because a successful update does not show
			// whether a matching release was found.
			System.out.println("If Release: " + release_name + " exists...its added to the testset.\n\n");
		}
		
	}
	
	// this function retrieves the workspace reference for the particular user making this request
	public static String query_for_workspace(String ws, RallyRestApi r) throws IOException {
		String Wspace_ref = null;
		// First get all Subscriptions and query for workspaces
        QueryRequest subscriptionRequest = new QueryRequest("Subscriptions");
        subscriptionRequest.setFetch(new Fetch("Name", "Workspaces"));
        // Only the first subscription returned is examined, through its Workspaces collection.
        QueryResponse subscriptionQueryResponse = r.query(subscriptionRequest);

        // All work done inside a Subscription
        String subName = subscriptionQueryResponse.getResults().get(0).getAsJsonObject().get("Name").toString();
        System.out.println("Read Subscription: " + subName);

        // From the query read all the Workspaces
        JsonArray myWorkspaces = subscriptionQueryResponse.getResults().get(0).getAsJsonObject().get("Workspaces").getAsJsonArray();

        for (int i = 0; i < myWorkspaces.size(); i++) {
            JsonObject workspaceObject = myWorkspaces.get(i).getAsJsonObject();
            String workspaceRef = workspaceObject.get("_ref").getAsString();

            // Each workspace needs its own GET to read its Name, so the cost grows with the number
            // of workspaces in the subscription.
            GetRequest workspaceRequest = new GetRequest(workspaceRef);
            workspaceRequest.setFetch(new Fetch("Name"));

            GetResponse workspaceResponse = r.get(workspaceRequest);
            JsonObject workspaceObj = workspaceResponse.getObject();

            String workspaceName = workspaceObj.get("Name").getAsString();
            // If no name matches, null is returned without stopping the run, and query_for_project
            // then receives a null workspace.
            if (workspaceName.equals(ws)) {
                System.out.printf("Workspace found ==> %s\n", workspaceName);
               Wspace_ref = workspaceRef;
            }
        }
        return Wspace_ref;
	}

	// this function retrieves the project reference from the workspace.
	public static String query_for_project(String proj, String Wspace_ref, RallyRestApi r) throws IOException {		
		String project_ref = null;
		try {
	        QueryRequest proj1 = new QueryRequest("Project");
	        proj1.setFetch(new Fetch("Name"));
	        proj1.setWorkspace(Wspace_ref);
	        // The project is matched by name within the workspace, and the first match is taken.
	        proj1.setQueryFilter(new QueryFilter("Name", "=", proj));
	        QueryResponse proj2 = r.query(proj1);
	        
	        project_ref = proj2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
	        System.out.println("Project found.");
		}catch(IndexOutOfBoundsException e) {
			System.out.println("Query for the project: " + proj + " failed. exiting...");
			r.close();
			System.exit(1);
		}
        return project_ref;
	}
	
	// this function retrieves all the releases within a specified project from Rally and prints their names
	public static void query_for_all_releases(String ws_ref, String proj_ref, RallyRestApi r) throws IOException {
		// Query for list of all releases in this project
		QueryRequest releaseQuery = new QueryRequest("release");
		releaseQuery.setWorkspace(ws_ref);
		releaseQuery.setProject(proj_ref);
		releaseQuery.setQueryFilter(new QueryFilter("project", "=", proj_ref));
		QueryResponse resp = r.query(releaseQuery);
		if(resp.wasSuccessful()) {
			System.out.println("\nHere is the list of all release names in this project...");
            for(JsonElement result : resp.getResults()) {
                JsonObject temp = result.getAsJsonObject();
                System.out.println(temp.get("Name").getAsString());
            }
            System.out.println("\n\n");
			return;
		}
	}
	
	// this functions determines the number of testcases in the csv file
	public static int num_of_testcases_in_csv(String file, RallyRestApi r) throws IOException {
		CsvReader myfile = null;
		try {
			// Any exception while opening the file is reported as "not found", and the run exits
			// with status 1.
			myfile = new CsvReader(file);
		}catch(Exception e) {
			System.out.println("The csv file was not found.");
			r.close();
			System.exit(1);
		} 
		int num_of_testcases = 0;
		while(myfile.readRecord()) {
			num_of_testcases++;
		}
		// the first record is the header
		num_of_testcases = num_of_testcases-1;
		myfile.close();
		return num_of_testcases;
	}

	// Base64-encode the user password and store it in the rally properties file
	public static void pwd_encrypt(String filename) throws IOException{
		Properties props = new Properties();
		File f = new File(filename);
		try (InputStream in = new FileInputStream(f)) {
			props.load(in);
		}
		String s = props.getProperty("user.password");
		// encodeObject serializes the String object before Base64-encoding it, which is why main
		// decodes with decodeToObject and casts. The "encrypted-" prefix is the marker main checks
		// for.
		String newpw = "encrypted-" + Base64.encodeObject(s);
		props.setProperty("user.password", newpw);
		OutputStream out = new FileOutputStream(f);
		// Properties.store rewrites the whole file, so the original comments and key order are not
		// kept, and the file gets the "Rally details" header.
		props.store(out, "Rally details");
		out.close();
		
		Properties props2 = new Properties();
		File f2 = new File(filename);
		try (InputStream in2 = new FileInputStream(f2)) {
			props2.load(in2);
		}
		String s2 = props2.getProperty("user.password");
		props2.setProperty("user.password", s2);
		OutputStream out2 = new FileOutputStream(f2);
		props2.store(out2, "Rally details");
		out2.close();
	}
	
	public static void main(String args[]) throws URISyntaxException, IOException, InterruptedException, ClassNotFoundException {
		// retrieve user details from properties file and use them to login to rally.
        String config_file = "rally.properties";

		Properties props = new Properties();
		File f = new File(config_file);
		InputStream inp;
		// Read the configuration variables
			inp = new FileInputStream(f);
			props.load(inp);
			inp.close();
			String usr = props.getProperty("user.name");
			String pw = props.getProperty("user.password"); 
			String ws = props.getProperty("workspace"); 
			String proj = props.getProperty("project");  
			String release = props.getProperty("release"); 
			String ts = props.getProperty("testset"); 
			String build = props.getProperty("build");	
			
			// encode the stored password first, or decode it if it already is.
			if(!pw.contains("encrypted-")) {
				// Only the file is rewritten. pw in memory keeps the plain value, so this run logs
				// in with it, and later runs take the decode branch.
				pwd_encrypt(config_file);
			}else {
				// decodeToObject deserializes what pwd_encrypt stored. It returns Object, hence
				// the cast, and it is the source of the ClassNotFoundException in main's throws
				// clause.
				pw = (String) Base64.decodeToObject(pw.replace("encrypted-", ""));
			}
	
		// initialize all required variables
        String project_ref = null;
        String Wspace_ref = null;
        String testcase_ref = null;
        String testres_ref = null;
        String testset_ref = null;
        JsonArray testcases = new JsonArray();
        ArrayList<String> testres_refs = new ArrayList<String>();
        
        // Instantiate the rest Api
        final RallyRestApi restApi = new RallyRestApi(new URI(System.getProperty("rally.server", "https://rally1.rallydev.com")), usr, pw);
        // The finally block closes the client on both normal and early returns. Helpers that call
        // System.exit close it themselves first.
        try {
        	
        	// For a given workspace name, query for its reference
        	Wspace_ref = query_for_workspace(ws, restApi);
        	
        	// For the returned workspace reference, query for the project reference
        	project_ref = query_for_project(proj, Wspace_ref, restApi);
        	
        	// query for all releases within this project and print the releases to screen
        	query_for_all_releases(Wspace_ref, project_ref, restApi);

        	// check if this is a new testset or an existing one and retrieve its reference if it exists.
        	testset_ref = createTestSet(restApi, Wspace_ref, project_ref, ts);

        	// This function links a provided test release to the specified testset to which the testcases are linked 
        	addReleasetoTestSet(restApi, Wspace_ref, release, testset_ref, project_ref);
        
        	
         	// count the total number of testcases provided in the csv file
        	int num_of_testcases = num_of_testcases_in_csv("test-results.csv", restApi);

			// read all the testcases and testcase results information from the provided csv file into local variables
			CsvReader myfile = new CsvReader("test-results.csv");
			
			// i counts every record including the header, so i > 0 skips the header, and the
			// progress line reads "testcase 1 of n" up to "n of n".
			for(int i=0;myfile.readRecord();i++) {
				if(i>0) {
					// Columns are read by position 0 to 8, so a data row with fewer than nine
					// values throws ArrayIndexOutOfBoundsException.
					String[] myargs = myfile.getValues();

					String tstname = myargs[0];
					String verdict = myargs[1];
					String description = myargs[2];
					String folderNames[] = ExportTRtoRally.getFolderName(myargs[3]);
					String type = myargs[4];
					String method = myargs[5];
					String tag = myargs[6]; 
					String val_input = myargs[7];  
					String val_result = myargs[8];  

					System.out.println("----------------------------------------------");
					System.out.println("testcase " + i + " of " + num_of_testcases);
					System.out.println("testname is: " + tstname);
					System.out.println("verdict is: " + verdict);
					System.out.println("Build is: " +  build);
					// The returned ref can be null when test case creation was rejected.
					testcase_ref = check_testcases_testfolders(restApi, tstname, description, tag, val_input, val_result,
							folderNames, type, method, Wspace_ref, project_ref);
				
					// this function looks at the test result set to see if the user provided a 'verdict' for the testcase
					// if the test result is available('pass' or 'fail'), then a test result is created in Rally. if not, move on
					if(!verdict.isEmpty()) { 
						// Only rows with a non-empty verdict produce a result and extend the
						// testcases array.
						testres_ref = createResult(restApi, verdict, build, Wspace_ref, project_ref, testcases, testcase_ref, testset_ref);
					}else {
						System.out.println("No 'Verdict' is available for this testcase");
					}

					// An entry is added for every data row, whether or not a result was created on
					// this pass.
					testres_refs.add(testres_ref);
					System.out.println("----------------------------------------------");
				}
			}
			myfile.close();
			
			System.out.println("\nTotal number of results in the csv file: " + num_of_testcases);
        	// The test set is updated only when every row produced a result. For example, three
        	// data rows where one has an empty verdict leave testcases at size 2, and since 2 ≠ 3
        	// the run prints PROBLEM. An empty CSV fails the size > 0 test.
        	if(testcases.size() == num_of_testcases && testcases.size() >0) {
        		// add all the testcases to the testset
        		testcases_to_testset(restApi, Wspace_ref, project_ref, testcases, testset_ref);

        		// add all the results to the testset
        		testresult_to_testset(restApi, Wspace_ref, project_ref, testres_refs, testset_ref);
        	}else {
        		System.out.println("PROBLEM!");
    			// The finally block still runs after this return, so DONE is printed and close is
    			// called a second time.
    			restApi.close();
    			return;
    		}
	        
        }finally{
            System.out.println("\n***DONE***");
            restApi.close();
        }
        
	}
}
