/*
 * Exports test results from a CSV file into Rally through its REST API. main logs in with the
 * credentials from the arguments, finds the named workspace among the subscription's workspaces,
 * finds the project, and finds or creates the named test set, then sets that test set's release.
 * It then reads the CSV twice: once to count records, and once to create a test case result for
 * each data row. Each successful result appends its test case to one shared JsonArray and adds its
 * ref to a list. If the count check passes, the test cases are put on the test set, and every
 * result ref is then linked to it. Failed folder, test case, project or test-set lookups or
 * creates print a message and end the process with System.exit(1).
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

@SuppressWarnings("unused")
public class export_results_to_rally {

	/**
	 * Resolves the folder chain to one folder ref, then finds the test case by name, folder, Type
	 * and Method, using only the first match of each query. It deletes every existing result for
	 * that test case and build and creates a new result dated now. On success it returns the new
	 * result's ref and appends {_ref, Workspace, Project} for the test case to testcases. On a
	 * failed create it returns null and leaves testcases unchanged.
	 */
	public static String createTestCaseResults(RallyRestApi r, String tstname, String verdict, String build, 
			String[] folderNames, String Type, String Method, String wspace, String proj_ref, JsonArray testcases) throws IOException, URISyntaxException{

		String folder_ref = null;
		String testCaseRef = null;
		// These settings change the shared client, so every later request on r uses WSAPI 1.37,
		// including main's test set updates. Calls made before the first result, such as
		// createTestSet, use whatever version the client had.
		r.setWsapiVersion("1.37");
		r.setApplicationName("Test results export");
		// folderNames runs from the top-level folder down. Each step narrows folder_ref, so
		// the order of the names matters. With an empty array no folder is resolved, folder_ref
		// stays null, and the test case query below filters on a null folder.
		for (int j = 0; j < folderNames.length; j++){

			if (j == 0){ //deal with the parent folder name.
				try
				{
					QueryRequest parent1 = new QueryRequest("TestFolder");
					parent1.setFetch(new Fetch("Name", "Project"));
					parent1.setWorkspace(wspace);
					parent1.setProject(proj_ref);
					// Parent = "null" limits the first name to root folders, so a subfolder with
					// the same name elsewhere is not picked.
					parent1.setQueryFilter(new QueryFilter("name", "=", folderNames[j]).and(new QueryFilter("Project","=",proj_ref)).and(new QueryFilter("Parent", "=", "null")));	
					QueryResponse parent2 = r.query(parent1);
					// An empty result list makes get(0) throw IndexOutOfBoundsException, which the
					// catch turns into a "not found" exit.
					folder_ref = parent2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
					System.out.println("Parent folder: " + folderNames[j] + " found.");
				}catch (IndexOutOfBoundsException e){
					System.out.println("The Parent folder: " + folderNames[j] + " not found. \nexiting now...");
					System.exit(1);
				}
			} 
			else { //query for subfolders.
				try
				{	
					QueryRequest subf1 = new QueryRequest("TestFolder");
					subf1.setFetch(new Fetch("Name", "Parent", "Project"));
					subf1.setWorkspace(wspace);
					subf1.setProject(proj_ref);
					// Each subfolder must sit directly under the folder found in the previous
					// step; for ["Root","Sub"], Sub is looked up with Parent = Root's ref.
					subf1.setQueryFilter(new QueryFilter("name", "=", folderNames[j]).and(new QueryFilter("Parent","=", folder_ref)).and(new QueryFilter("Project","=",proj_ref)));
					QueryResponse subf2 = r.query(subf1);
					folder_ref = subf2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
					System.out.println("subfolder: " + folderNames[j] + " found.");
				}catch (IndexOutOfBoundsException e){
					System.out.println("The subfolder: " + folderNames[j] + " not found. \nexiting now...");
					System.exit(1);
				}
			}
		}
		try{
			//Find the testcase that we will associate with Test Case Result.
			QueryRequest testCaseRequest = new QueryRequest("TestCase");
			testCaseRequest.setFetch(new Fetch("Name", "testfolder", "FormattedID"));
			testCaseRequest.setWorkspace(wspace);
			testCaseRequest.setProject(proj_ref);
			// All four conditions must match, so a test case with the right name but a different
			// Type or Method counts as not found and ends the run.
			testCaseRequest.setQueryFilter(new QueryFilter("Name", "=", tstname).and(new QueryFilter("testfolder", "=", folder_ref).and(new QueryFilter("Type","=", Type).and(new QueryFilter("Method", "=", Method)))));
			QueryResponse testCaseQueryResponse = r.query(testCaseRequest);
			testCaseRef = testCaseQueryResponse.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
			System.out.println("TestCase found.");	
		}catch (IndexOutOfBoundsException e){
			System.out.println("The testcase not found. \nexiting now...");
			System.exit(1);
		}
		try{
			//Check if testcaseresult for same build already exists, if so delete it and add the new.
			DeleteResponse del2;
			QueryRequest resultexist1 = null;
			QueryResponse resultexist2 = null;
			String result_ref = null;
			// Each pass deletes only the first matching result and repeats while the delete
			// succeeds, so duplicates for one build are removed one by one. When no match remains,
			// get(0) throws and the catch below ends the loop. A failed delete leaves the loop
			// normally.
			do{
				resultexist1 = new QueryRequest("TestCaseResult");
				resultexist1.setWorkspace(wspace);
				resultexist1.setProject(proj_ref);
				resultexist1.setQueryFilter(new QueryFilter("TestCase", "=", testCaseRef).and(new QueryFilter("Build","=",build)));
				resultexist2 = r.query(resultexist1);
				result_ref = resultexist2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
				//now delete
				DeleteRequest del1 = new DeleteRequest(result_ref);
				del2 = r.delete(del1);
				if (del2.wasSuccessful()){ 
					System.out.println("TestCaseResult already existed for this build...Deleted Now....Putting the new testcaseresult in its place...");
				}
			}while(del2.wasSuccessful()==true);
		}catch (IndexOutOfBoundsException e){
			// This line also prints after earlier passes deleted results, because that loop always
			// ends through this exception unless a delete fails.
			System.out.println("There is NO testcaseresult already existing for this particular build.");
		}
		// Create a new testcase result and associate it with the test case we found at the beginning.
		System.out.println("Creating Test Case Result...");
		JsonObject newTestCaseResult = new JsonObject();
		newTestCaseResult.addProperty("Verdict", verdict);
		// The timestamp has no time zone (see getDateTime), so Rally receives local wall-clock
		// time.
		newTestCaseResult.addProperty("Date", getDateTime());
		newTestCaseResult.addProperty("Build", build);
		newTestCaseResult.addProperty("TestCase", testCaseRef);
		newTestCaseResult.addProperty("Workspace", wspace);
		newTestCaseResult.addProperty("Project", proj_ref);

		CreateRequest createRequest = new CreateRequest("testcaseresult", newTestCaseResult);
		CreateResponse createResponse = r.create(createRequest);

		// A failed create prints its errors and returns null without adding the test case, so
		// main's count check then stops the run before the test set is updated.
		if (!createResponse.wasSuccessful()){
			String[] createErrors = createResponse.getErrors();
			System.out.println("Error occurred creating Test results: ");
			for (int i=0; i<createErrors.length; i++){
				System.out.println(createErrors[i]);
			}
			return null;
		}else
		{
			System.out.println(String.format("Created %s", createResponse.getObject().get("_ref").getAsString()));

			// The relative ref is used only to read the new result back and print its Date and
			// Verdict; the return value uses the full ref.
			String ref = Ref.getRelativeRef(createResponse.getObject().get("_ref").getAsString());

			System.out.println(String.format("\nReading Test Case Result %s...", ref));
			GetRequest getRequest = new GetRequest(ref);
			getRequest.setFetch(new Fetch("Date", "Verdict"));
			GetResponse getResponse = r.get(getRequest);
			JsonObject obj = getResponse.getObject();
			System.out.println(String.format("Test Case Result: Date = %s, Verdict = %s", obj.get("Date").getAsString(), obj.get("Verdict").getAsString()));
		}
		// Reached only on success, so testcases grows by exactly one entry for each result
		// created.
		String testresult_ref = createResponse.getObject().get("_ref").getAsString();
		JsonObject testcase = new JsonObject();
		testcase.addProperty("_ref", testCaseRef);
		testcase.addProperty("Workspace",wspace);
		testcase.addProperty("Project", proj_ref);
		testcases.add(testcase);
		return testresult_ref;
	}

	/**
	 * Returns the ref of the first test set whose Name matches within the workspace and project.
	 * If none exists, it creates one in the Defined schedule state. A failed create ends the
	 * process, so the method never returns null.
	 */
	public static String createTestSet(RallyRestApi r, String wspace, String proj, String testsetname) throws IOException, InterruptedException{

		String testset_ref = null;
		try{
			//check if testset exits, based on arguments.
			QueryRequest testset = new QueryRequest("TestSet");
			testset.setFetch(new Fetch("Name"));
			testset.setWorkspace(wspace);
			testset.setProject(proj);
			testset.setQueryFilter(new QueryFilter("Name", "=", testsetname));
			QueryResponse ts_resp = r.query(testset);
			// The lookup filters on Name only, so when several test sets share a name, results go
			// to whichever one comes first.
			testset_ref = ts_resp.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
			System.out.println("TestSet was found.");
		}catch (IndexOutOfBoundsException e){
			System.out.println("TestSet was not found.");
			System.out.println("Creating a new TestSet now...");
			//Create a new test set.
			JsonObject mytestset = new JsonObject();
			mytestset.addProperty("Name", testsetname);
			mytestset.addProperty("ScheduleState", "Defined");
			mytestset.addProperty("Workspace", wspace);
			mytestset.addProperty("Project", proj);
			CreateRequest ct = new CreateRequest("testset", mytestset);
			CreateResponse cr = r.create(ct);

			if (cr.wasSuccessful()){
				System.out.println("\nTestSet with name: " + testsetname + " successfully created.");
			}else{
				System.out.println("Error occurred creating Test Set: " + String.join(" ", cr.getErrors()));
				System.exit(1);
			}
			testset_ref = cr.getObject().get("_ref").getAsString();

		}
		return testset_ref;
	}

	/**
	 * Sends the whole accumulated array as the TestCases value in one update. The response is not
	 * checked, so a failure here does not stop main.
	 */
	public static void testcases_to_testset(RallyRestApi r, String wspace, String proj, JsonArray testcases, String testset_ref) throws IOException{

		//now take all tests and put them in the testset.

		JsonObject testCasesUpdate = new JsonObject();
		testCasesUpdate.add("TestCases", testcases);
		testCasesUpdate.addProperty("Workspace", wspace);
		testCasesUpdate.addProperty("Project", proj);
		UpdateRequest testCasesUpdateRequest = new UpdateRequest(testset_ref, testCasesUpdate);
		r.update(testCasesUpdateRequest);
	}

	/**
	 * Updates each result separately to point at the test set and prints dots for successful
	 * updates. The closing banner is printed after the loop whatever the responses were.
	 */
	public static void testresult_to_testset(RallyRestApi r, String wspace, String proj, ArrayList<String> testres_refs, String testset_ref) throws IOException{

		for (String testres_ref : testres_refs){
			JsonObject resultUpdate = new JsonObject();
			System.out.println(testset_ref);
			resultUpdate.addProperty("TestSet", testset_ref);
			resultUpdate.addProperty("Project",proj);
			resultUpdate.addProperty("Workspace", wspace);
			UpdateRequest req = new UpdateRequest(testres_ref,resultUpdate);
			UpdateResponse resp = r.update(req);
			if (resp.wasSuccessful()){
				System.out.println("....");
			}
		}
		System.out.println("----------------------------------\nResults successfully added to TestSet\n----------------------------------");
	}

	/**
	 * Splits a folder path on the literal "//". For example, "Root//Sub//Leaf" gives
	 * ["Root","Sub","Leaf"]. An empty string gives an empty array, so createTestCaseResults
	 * resolves no folder.
	 */
	public static String[] getFolderName(String s){

		String [] foldername = new String[] {};
		if (s.isEmpty() == false){
			String[] t = s.split("//");
			return t;
		}
		return foldername;	
	}

	public static String getDateTime(){
		Date date1 = new Date();
		// Pattern with no zone or milliseconds, as used for the Date field of new results.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return sdf.format(date1);
	}

	/**
	 * Rewrites user.password in rally.properties, read from the working directory, with its Base64
	 * form and keeps the other properties. store writes the whole file again under a fresh comment
	 * header.
	 */
	public static void pwd_encrypt() throws IOException{

		Properties props = new Properties();
		InputStream inp = null;
		File f = new File("rally.properties");
		inp = new FileInputStream(f);
		props.load(inp);
		inp.close();

		String s = props.getProperty("user.password");
		System.out.println("unencrypted: ****");
		// encodeObject Base64-encodes the Java-serialized String object, not the raw characters of
		// the password.
		String newpw = Base64.encodeObject(s);
		System.out.println("excrypted: ****");
		props.setProperty("user.password", newpw);

		OutputStream out = new FileOutputStream(f);
		props.store(out, "Rally login details");
		out.close();
	}

	/**
	 * Finds the release by exact name among the project's releases and sets it on the test set. If
	 * several share the name, the last one in the results wins. If none matches, temp_ref stays
	 * null and the update sends Release as JSON null.
	 */
	public static void addReleasetoTestSet(RallyRestApi r, String wspace, String release_name, String testset_Ref, String project_ref) throws IOException, InterruptedException{

		QueryRequest releaseQuery = new QueryRequest("release");
		releaseQuery.setWorkspace(wspace);
		releaseQuery.setProject(project_ref);
		releaseQuery.setQueryFilter(new QueryFilter("project","=", project_ref));
		QueryResponse resp = r.query(releaseQuery);
		String temp_ref = null;

		if (resp.wasSuccessful()) {
			for (JsonElement result : resp.getResults()) {
				JsonObject temp = result.getAsJsonObject();
				if (temp.get("Name").getAsString().equals(release_name)){
					temp_ref = temp.get("_ref").getAsString();
				}
			}
		}

		JsonObject releaseUpdate = new JsonObject();
		releaseUpdate.addProperty("Release", temp_ref);
		UpdateRequest req = new UpdateRequest(testset_Ref, releaseUpdate);
		UpdateResponse respo = r.update(req);

		if (respo.wasSuccessful()){
			// This message is printed on any successful update, including one that sent a null
			// release.
			System.out.println("If Release: " + release_name + " exists...its added to the testset.\n\n");
		}
	}




	/**
	 * Arguments: 0 user, 1 password, 2 workspace name, 3 project name, 4 release name, 5 test set
	 * name, 6 CSV path. The system property rally.server overrides the default server URL.
	 */
	public static void main(String args[]) throws URISyntaxException, IOException, InterruptedException, ClassNotFoundException{

		//build number is read from the first record of the csv file
		String build_num = null;
		String project_ref = null;
		String Wspace_ref = null;
		String subName;

		JsonArray testcases;
		ArrayList<String> testres_refs;
		String testset_ref;

		RallyRestApi restApi = new RallyRestApi(new URI(System.getProperty("rally.server", "https://rally1.rallydev.com")), args[0], args[1]);

		try {
			QueryRequest subscriptionRequest = new QueryRequest("Subscriptions");
			subscriptionRequest.setFetch(new Fetch("Name", "Workspaces"));
			QueryResponse subscriptionQueryResponse = restApi.query(subscriptionRequest);
			// toString on the JSON element keeps the surrounding quotes; the value is only
			// printed.
			subName = subscriptionQueryResponse.getResults().get(0).getAsJsonObject().get("Name").toString(); 
			System.out.println("Read Subscription: " + subName);

			//Find the workspace whose name was given on the command line

			JsonArray myWorkspaces = subscriptionQueryResponse.getResults().get(0).getAsJsonObject().get("Workspaces").getAsJsonArray();
			// Every workspace is fetched with its own GET to read its name. If several share the
			// name, the last match wins. If none matches, Wspace_ref stays null and later queries
			// run without a workspace.
			for (int i = 0; i < myWorkspaces.size(); i++) {
				JsonObject workspaceObject = myWorkspaces.get(i).getAsJsonObject();
				String workspaceRef = workspaceObject.get("_ref").getAsString();

				GetRequest workspaceRequest = new GetRequest(workspaceRef);
				workspaceRequest.setFetch(new Fetch("Name"));
				GetResponse workspaceResponse = restApi.get(workspaceRequest);
				JsonObject workspaceObj = workspaceResponse.getObject();
				String workspaceName = workspaceObj.get("Name").getAsString();

				if (workspaceName.equals(args[2])){	
					System.out.printf("Workspace found ==> %s\n", workspaceName);
					Wspace_ref = workspaceRef;
				}
			}

			//check if project exists.
			try{
				QueryRequest proj1 = new QueryRequest("Project");
				proj1.setFetch(new Fetch("Name"));
				proj1.setWorkspace(Wspace_ref);
				proj1.setQueryFilter(new QueryFilter("Name","=", args[3]));
				QueryResponse proj2 = restApi.query(proj1);
				project_ref = proj2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
				System.out.println("Project found.");
			}catch (IndexOutOfBoundsException e){
				System.out.println("Query for project failed. exiting...");
				restApi.close();
				System.exit(1);
			}

			//To print all releases
			QueryRequest releaseQuery = new QueryRequest("release");
			// Only the project is set on this listing query; the names are printed and not used
			// afterwards.
			releaseQuery.setProject(project_ref);
			releaseQuery.setQueryFilter(new QueryFilter("project","=", project_ref));
			QueryResponse resp = restApi.query(releaseQuery);

			if (resp.wasSuccessful()) {
				System.out.println("\nHere is the list of all release names in this project...");
				for (JsonElement result : resp.getResults()) {
					JsonObject temp = result.getAsJsonObject();
					System.out.println(temp.get("Name").getAsString());
				}
				System.out.println("\n\n");
			}

			//create new testset or add to existing testset.
			testset_ref = createTestSet(restApi, Wspace_ref, project_ref, args[5]);


			//add the release to the testset.
			addReleasetoTestSet(restApi, Wspace_ref, args[4], testset_ref, project_ref);


			testcases = new JsonArray();
			//get results from csv file
			testres_refs = new ArrayList<String>();

			CsvReader myfile = new CsvReader(args[6]);
			int num_of_testcases = 0;

			// First pass only counts records. The decrement drops the leading build record, so a
			// file of 11 records gives 10 expected results.
			while (myfile.readRecord()){
				num_of_testcases++;
			}
			num_of_testcases--;
			myfile.close();
			// The reader is reopened so that the second pass starts again from the first record.
			myfile = new CsvReader(args[6]);

			int i = 0;
			String testres_ref = null;
			while(myfile.readRecord()){

				// Record 0 is always read first, so build_num is set from its column 10 before any
				// result row uses it. Data rows use column 1 name, 2 verdict, 4 folder path, 5
				// type and 6 method.
				if (i > 0){ //the first record holds the build number, the rest are results.
					String[] myargs = myfile.getValues();
					String tstname = myargs[1];
					String verdict = myargs[2];
					String type = myargs[5];
					String method = myargs[6];
					String folder_path = myargs[4];
					String[] folderNames = ExportTRtoRally.getFolderName(folder_path);

					System.out.println("testname is: "+tstname);
					System.out.println("verdict is: " +verdict);
					System.out.println("Build is: " + build_num);

					// A null ref from a failed create is still added to testres_refs. Because
					// testcases does not grow in that case, the check below catches it.
					testres_ref = createTestCaseResults(restApi, tstname, verdict, build_num, folderNames, type, method, Wspace_ref, project_ref, testcases);

					testres_refs.add(testres_ref);
					System.out.println("----------------------------------------------");				
				}else{
					String[] myargs2 = myfile.getValues();
					build_num = myargs2[10];
				}
				i++;
			}
			myfile.close();

			System.out.println("//////////////////////////////\nTotal number of results in the csv file: " + num_of_testcases); 
			// For example, with 10 data rows and one failed create, testcases holds 9, which is
			// not 10, so the run exits before touching the test set. An empty file also exits
			// here. System.exit inside the try skips the finally block, so close is not reached on
			// this path.
			if( (testcases.size() != num_of_testcases) || (testcases.size() <= 0)){	
				System.out.println("The program did not read all results from the csv file. Something is wrong... \nProgram would exit now...");
				System.exit(1);

			} else {
				System.out.println("The program read all results from the csv file. We'll add these results to the testset now...\n/////////////////////////////");
				testcases_to_testset(restApi, Wspace_ref, project_ref, testcases, testset_ref);
			}

			//add the testresults to the testset as well.
			testresult_to_testset(restApi, Wspace_ref, project_ref, testres_refs, testset_ref);

		}
		finally {
			// Runs on normal completion and on thrown exceptions, but not after System.exit.
			System.out.println("\nDONE.");
			restApi.close();
		}
	}
}
