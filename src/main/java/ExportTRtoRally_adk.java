/*
 * Reads a CSV of test outcomes, records each one as a test case result in Rally, and gathers them
 * into a named test set linked to a release. main decodes the stored password from
 * rally.properties, confirms the project, finds or creates the test set and sets its release. It
 * then reads the CSV twice: once to count data rows, and once to take the build number from the
 * header and call createTestCaseResults for each data row. That method adds each found test case
 * ref to a shared JsonArray and returns the new result ref, which main collects. Only when the
 * array size equals the counted rows does main attach the test cases, and then each result, to the
 * test set.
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
 * Holds only static methods and no fields; all state passes between them through parameters and
 * return values, with main deciding the call order.
 */
public class ExportTRtoRally_adk {

	/**
	 * Resolves the folder chain in order: a top-level parent folder, then the subfolder under it,
	 * then the test case inside that subfolder. Any lookup that finds nothing ends the process. It
	 * then removes earlier results, creates a new one and appends the test case ref to the
	 * caller's testcases_Array. It returns the new result's absolute ref, or null when the create
	 * fails.
	 */
	public static String createTestCaseResults(RallyRestApi restApi,
												String tstname,
												String packagename,
												String classname,
												String verdict,
												String build,
												String parentfolder,
												String subfolder,
												String proj_ref,
												String testset_ref,
												JsonArray testcases_Array)
												throws IOException, URISyntaxException {

		restApi.setWsapiVersion("1.37"); // use v1.37 of api
		restApi.setApplicationName("Testcaseresults exporter");

		QueryResponse parentResponse;
		QueryResponse subfolderResponse;
		GetResponse getResponse;

		// "Success" becomes "Pass" and "Failure" becomes "Fail". Any other value, including
		// "Error", passes through unchanged. A null verdict would throw at the first equals call.
		String verdict_mapping = verdict;
		String parent_ref = null, subf_ref = null, testcase_ref = null;

		if (verdict_mapping.equals("Success")) {verdict_mapping = "Pass";}
		if (verdict_mapping.equals("Failure")) {verdict_mapping = "Fail";}
		if (verdict_mapping.equals("Error")) {verdict_mapping = "Error";}

		try{
			//check if parent exist
			QueryRequest parent = new QueryRequest("TestFolder");
			parent.setFetch(new Fetch("Name", "Project"));
			parent.setWorkspace("https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");

			parent.setProject(proj_ref);
			// The Parent = null clause limits the match to top-level folders, so a nested folder
			// with the same name is not picked. If several match, get(0) takes the first returned.
			parent.setQueryFilter(new QueryFilter("name", "=", parentfolder).and(new QueryFilter("Project", "=", proj_ref)).and(new QueryFilter("Parent", "=", "null")));
			parentResponse = restApi.query(parent);
 			// An empty result list makes get(0) throw IndexOutOfBoundsException. The catch below
 			// turns that into an exit, and every lookup in this class relies on this pattern.
 			parent_ref = parentResponse.getResults().get(0).getAsJsonObject().get("_ref").getAsString();

		 	System.out.println("Parent folder: " + parentfolder + " found.");

		}catch(IndexOutOfBoundsException e){
			System.out.println("The Parent folder not found. exiting now...");
			System.exit(1);
		}

		try{
			// check if subfolder exist
			QueryRequest subf = new QueryRequest("TestFolder");
			subf.setFetch(new Fetch("Name", "Parent", "Project"));
			subf.setWorkspace("https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");

			subf.setProject(proj_ref);
			// Filtering on parent_ref ties the subfolder to the parent just found, so same-named
			// subfolders under other parents are ignored.
			subf.setQueryFilter(new QueryFilter("name","=", subfolder).and(new QueryFilter("Parent","=",  parent_ref)).and(new QueryFilter("Project", "=", proj_ref)));
			subfolderResponse = restApi.query(subf);
			subf_ref = subfolderResponse.getResults().get(0).getAsJsonObject().get("_ref").getAsString();

		 	System.out.println("subfolder: " + subfolder + " found.");

		}catch(IndexOutOfBoundsException e){
			System.out.println("The subfolder not found. exiting now...");
			System.exit(1);
		}

		try{
			// check if TestCase exist in the testfolder
			QueryRequest testcase = new QueryRequest("TestCase");
			testcase.setFetch(new Fetch("Name", "testfolder", "FormattedID"));
			testcase.setWorkspace("https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");

			testcase.setProject(proj_ref);
			// The test case is matched by exact name within the resolved subfolder only.
			testcase.setQueryFilter(new QueryFilter("Name","=", tstname).and(new QueryFilter("testfolder","=", subf_ref)));
			QueryResponse testcaseresponse = restApi.query(testcase);
	  		testcase_ref = testcaseresponse.getResults().get(0).getAsJsonObject().get("_ref").getAsString();

			System.out.println("TestCase: " + tstname + " found.");

		}catch(IndexOutOfBoundsException e){
			System.out.println("The testcase not found. exiting now...");
			System.exit(1);
		}

		// delete testcaseresult for same build if it exist
		try{

			DeleteResponse delete_rez;

			// Each pass queries again and deletes the first match. The loop ends when a delete
			// fails, or when the query returns nothing and get(0) throws into the catch below.
			// Example: two earlier results for build 42 give two deletions, then the third query
			// is empty and the "NO testcaseresult" message prints.
			do {
				QueryRequest testrez = new QueryRequest("TestCaseResult");
				testrez.setWorkspace("https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");

				testrez.setProject(proj_ref);
				// Matching on test name, build, folder and test set leaves results from other
				// builds or other test sets in place.
				testrez.setQueryFilter(new QueryFilter("TestCase.Name","=", tstname).and(new QueryFilter("Build", "=", build)).and(new QueryFilter("TestCase.TestFolder","=", subf_ref)).and(new QueryFilter("TestSet", "=", testset_ref)));
				QueryResponse testrezQueryResponse = restApi.query(testrez);
		  		String result_ref = testrezQueryResponse.getResults().get(0).getAsJsonObject().get("_ref").getAsString();

		  		DeleteRequest delrequest = new DeleteRequest(result_ref);
		  		delete_rez = restApi.delete(delrequest);

		  		if (delete_rez.wasSuccessful()) {
		  			System.out.println("TestCaseResult already existed for this build.\n We'll now delete it and put a new testcaseresult in its place.");
		  		}
			}while(delete_rez.wasSuccessful());

		}catch(IndexOutOfBoundsException e){
			System.out.println("There is NO testcaseresult already existing for this particular build.");
		}

		// delete testcaseresult that is not associated to any testset if it exist
		try{
			// Counts successful deletions only for the log line.
			int i = 0;
			DeleteResponse delete_rez;

			do {
				QueryRequest testrez = new QueryRequest("TestCaseResult");
				testrez.setWorkspace("https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");

				testrez.setProject(proj_ref);
				// This pass removes every result of the test case in this folder that has no test
				// set, whatever its build.
				testrez.setQueryFilter(new QueryFilter("TestCase.Name","=", tstname).and(new QueryFilter("TestSet", "=", "null")).and(new QueryFilter("TestCase.TestFolder", "=", subf_ref)));
				QueryResponse testrezQueryResponse = restApi.query(testrez);
		  		String result_ref = testrezQueryResponse.getResults().get(0).getAsJsonObject().get("_ref").getAsString();

		  		DeleteRequest delrequest = new DeleteRequest(result_ref);
		  		delete_rez = restApi.delete(delrequest);

		  		if (delete_rez.wasSuccessful()) {
		          	i++;
		  			System.out.println("testcaseresult (not associated to any testset) deleted...." + i);
		  		}
			}while(delete_rez.wasSuccessful());

		}catch(IndexOutOfBoundsException e){
			System.out.println("There is no testcaseresult (not associated to any testset) remaining...");
		}

		System.out.println("Creating Test Case Result...");

		JsonObject myTestCaseResult = new JsonObject();
		myTestCaseResult.addProperty("Verdict", verdict_mapping);
		// getDateTime gives local time with no zone offset.
		myTestCaseResult.addProperty("Date", getDateTime());
		myTestCaseResult.addProperty("Build", build);

		// testcase_ref and proj_ref are the full _ref values taken from the query responses.
		myTestCaseResult.addProperty("TestCase", testcase_ref);
		myTestCaseResult.addProperty("Project", proj_ref);
		myTestCaseResult.addProperty("Workspace", "https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");


		CreateRequest createRequest2 = new CreateRequest("testcaseresult", myTestCaseResult);
		CreateResponse createResponse2 = restApi.create(createRequest2);

		// A failed create prints its errors and returns null without collecting the test case, so
		// main's count check then stops the run before the test set is updated.
		if(!createResponse2.wasSuccessful()) {
			String[] createErrors = createResponse2.getErrors();

			System.out.println("Error occurred creating Test result for this Test Case: ");

			for(int i=0;i<createErrors.length;i++) {
				System.out.println(createErrors[i]);
			}
			return null;
		} else {
			System.out.println(String.format("Created %s", createResponse2.getObject().get("_ref").getAsString()));
			// The relative ref is used to read the new result back, so the printed Date and
			// Verdict are the values the server stored.
			String ref = Ref.getRelativeRef(createResponse2.getObject().get("_ref").getAsString());

			System.out.println(String.format("\nReading Test Case Result %s...", ref));

			GetRequest getRequest2 = new GetRequest(ref);
			getRequest2.setFetch(new Fetch("Date", "Verdict"));
			getResponse = restApi.get(getRequest2);

			JsonObject myTestCaseResultread = getResponse.getObject();

			System.out.println(String.format("Read Test Case Result. Date = %s, Verdict = %s",
					myTestCaseResultread.get("Date").getAsString(),
					myTestCaseResultread.get("Verdict").getAsString()));
		}
		// The value returned is the absolute _ref from the create response, not the relative one
		// used for the read.
		String testresult_ref = createResponse2.getObject().get("_ref").getAsString();


		// The ref is added only after a successful create, so the array size counts successful
		// rows. A test case named in several rows is appended once per row.
		JsonObject obj = new JsonObject();
		obj.addProperty("_ref", testcase_ref);
		testcases_Array.add(obj);

		return testresult_ref;
	}

	/**
	 * Looks up a test set by name across the workspace, with no project filter, and reuses the
	 * first match. Otherwise it creates one with ScheduleState "New". A failed create ends the
	 * process, so a non-null ref is always returned.
	 */
	public static String createTestSet(RallyRestApi restApi, String testsetname) throws IOException, InterruptedException {

		String testset_ref = null;

		try{// check if TestSetExist
			QueryRequest testset = new QueryRequest("TestSet");
			testset.setFetch(new Fetch("Name"));
			testset.setWorkspace("https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");

			testset.setQueryFilter(new QueryFilter("Name","=", testsetname));
			QueryResponse testsetResponse = restApi.query(testset);
			testset_ref = testsetResponse.getResults().get(0).getAsJsonObject().get("_ref").getAsString();

			System.out.println("TestSet was found.");
		}catch(IndexOutOfBoundsException e){
			System.out.println("Creating TestSet now...");

			JsonObject myTestSet = new JsonObject();
			myTestSet.addProperty("Name", testsetname);
		 	myTestSet.addProperty("ScheduleState", "New");
		 	myTestSet.addProperty("Workspace", "https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");

		 	// Create new TestSet
			CreateRequest createRequest1 = new CreateRequest("testset", myTestSet);
			CreateResponse createResponse1 = restApi.create(createRequest1);

		 	if (createResponse1.wasSuccessful()) {
		 		System.out.println("\nTestSet with name: " + testsetname + " successfully created.");
		 	} else {
		 		System.out.println("Error occurred creating Test Set: " + String.join(" ", createResponse1.getErrors()));
		 		System.exit(1);
		 	}

		 	testset_ref = createResponse1.getObject().get("_ref").getAsString();
		}


		return testset_ref;

	}

	/**
	 * The project name is fixed here. The method returns the first matching project's ref, or ends
	 * the process when none exists.
	 */
	public static String ChkProject(RallyRestApi restApi) throws IOException, InterruptedException {

		String project_ref = null;

		try{
			// check if project exist
			QueryRequest project = new QueryRequest("Project");
			project.setFetch(new Fetch("Name"));
			project.setQueryFilter(new QueryFilter("Name","=", "ADK - Advanced Dialog Kit"));
			project.setWorkspace("https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");

	  		QueryResponse projectResponse = restApi.query(project);
	  		project_ref = projectResponse.getResults().get(0).getAsJsonObject().get("_ref").getAsString();

	  		System.out.println("Project found.");

		}catch(IndexOutOfBoundsException e){
			System.out.println("Project Not Found.");
			System.exit(1);
		}
		return project_ref;
	}

	/**
	 * Sends the whole array as the TestCases collection in a single update. A failure is only
	 * logged and does not stop main, which goes on to attach the results.
	 */
	public static void testcases_to_testset(RallyRestApi restApi, JsonArray testcases_Array, String testset_ref) throws IOException {

		System.out.println("\n------------------------------\nAdding testcases to the testset...");
		JsonObject testCasesUpdate = new JsonObject ();
		testCasesUpdate.add("TestCases", testcases_Array);
		testCasesUpdate.addProperty("Workspace", "https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");

		UpdateRequest testCasesUpdateRequest = new UpdateRequest(testset_ref, testCasesUpdate);
		UpdateResponse testCasesUpdateResponse = restApi.update(testCasesUpdateRequest);

		if (testCasesUpdateResponse.wasSuccessful()) {
			System.out.println(testCasesUpdateResponse.getObject().get("_ref").getAsString());
			System.out.println("TestCases successfully added to TestSet\n----------------------------------");
		} else {
			System.out.println("Error occurred adding TestCases to TestSet: " + String.join(" ", testCasesUpdateResponse.getErrors()));
		}
	}

	/**
	 * Issues one update per result ref to set its TestSet. Unsuccessful responses are not logged,
	 * and the closing message prints in either case. When main calls this, every ref is non-null
	 * because its count check has already passed.
	 */
	public static void testresult_to_testset(RallyRestApi restApi, ArrayList<String> testres_refs_Array, String testset_ref) throws IOException {

		System.out.println("\n--------------------------------\nAdding test results to the testset...");

		for(String ref : testres_refs_Array){

			JsonObject resultUpdate = new JsonObject ();
			resultUpdate.addProperty("Workspace", "https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");
			resultUpdate.addProperty("TestSet", testset_ref);

			UpdateRequest req = new UpdateRequest(ref, resultUpdate);
			UpdateResponse resp = restApi.update(req);

			if (resp.wasSuccessful()) {
				System.out.println(resp.getObject().get("_ref").getAsString());
			}
		}
		System.out.println("----------------------------------\nTestResults successfully added to TestSet\n----------------------------------");
	}

	// This method returns the parent and sub testfolder names from the folder file path
	public static String[] getFolderName(String folder_path){

		// Splits on the literal "//" and keeps the last two segments. Example: "root//Suite//Sub"
		// gives ["root","Suite","Sub"], so the parent is "Suite" and the sub is "Sub". A path with
		// no "//" gives one segment, and index length-2 is then -1, which throws.
		String retrieved_name[] = folder_path.split("//");
		String[] folder_names = new String[2];

		folder_names[0] = retrieved_name[retrieved_name.length-2];
		folder_names[1] = retrieved_name[retrieved_name.length-1];

		return folder_names;

	}


	// This method returns the current date and time
	public static String getDateTime() {

		Date date = new Date();
		// A new formatter is built on each call; the pattern gives, for example,
		// 2020-01-31T14:05:09 in local time.
		SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return sdf.format(date);

	}

	/**
	 * Rewrites rally.properties so that user.password holds the Base64 form of the serialized
	 * String object, which main reverses with decodeToObject. It must run on a plaintext value;
	 * running it again would encode the already encoded text. main does not call it.
	 */
	public static void pwd_encrypt() throws IOException {
		Properties p = new Properties();
		InputStream is = null;
		File f = new File("rally.properties");
		is = new FileInputStream(f);
		p.load(is);
		is.close();
		String s = p.getProperty("user.password");
		System.out.println("unencrypted password read.");
		String encodedPassword = Base64.encodeObject(s);
		System.out.println("excrypted password stored.");
		p.setProperty("user.password", encodedPassword+"");
		OutputStream outputStream = new FileOutputStream(f);
		p.store(outputStream, "Rally login details");
		outputStream.close();
	}

	/**
	 * Lists the project's releases and keeps the ref of the one whose Name equals release_name; if
	 * several match, the last one wins. If none matches or the query fails, temp_ref stays null
	 * and the update still runs with a null Release. The update response is not checked.
	 */
	public static void addReleasetoTestSet(RallyRestApi restApi, String release_name, String testset_Ref, String project_ref) throws IOException, InterruptedException {

		QueryRequest release  = new QueryRequest("release");
		release.setWorkspace("https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");
		release.setQueryFilter(new QueryFilter("project","=", project_ref));

  		QueryResponse releaseResponse = restApi.query(release);

  		String temp_ref = null;

  		if (releaseResponse.wasSuccessful()) {

  			System.out.println("query for all release names was successful.");

  			for (JsonElement result : releaseResponse.getResults()) {

 				JsonObject release_result = result.getAsJsonObject();

 				System.out.println(release_result.get("Name").getAsString());

 				if(release_result.get("Name").getAsString().equals(release_name)) {
 					System.out.println(release_result.get("Name").getAsString());
 					temp_ref = release_result.get("_ref").getAsString();
 				}

 			}
		}

  		JsonObject release_updates = new JsonObject ();
  		release_updates.addProperty("Release", temp_ref);
  		release_updates.addProperty("Workspace", "https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");

  		UpdateRequest req = new UpdateRequest(testset_Ref, release_updates);
		restApi.update(req);

	}


	/**
	 * Expects args[0] as the CSV path, args[1] as the test set name and args[2] as the release
	 * name. A System.exit in any called method ends the JVM without running the finally block, so
	 * "DONE" and close happen only on a normal finish or an exception.
	 */
	public static void main(String[] args) throws URISyntaxException, IOException, InterruptedException, ClassNotFoundException {

		String project_ref;
		String testset_ref;

		String testres_ref;
		ArrayList <String> testres_refs_Array = new ArrayList<String>();

		String build_num = null;

		Properties p = new Properties();
		InputStream is = null;
		File f = new File("rally.properties");
		is = new FileInputStream(f);
		p.load(is);
		is.close();
		String s = p.getProperty("user.password");
		// decodeToObject deserializes what pwd_encrypt stored, so the property must hold that
		// format for the cast to String to work.
		String decodedPassword = (String) Base64.decodeToObject(s);

		// The server URI comes from the rally.server system property, with the public host as the
		// default.
		RallyRestApi restApi = new RallyRestApi(
	    		new URI(System.getProperty("rally.server", "https://rally1.rallydev.com")),
	    		"exporter@company.example", decodedPassword); // change here if you are not using the main login

		try {

			String testsetname = args[1];			//Testset Name
			String release = args[2];				//Release for the testset

			System.out.println("\nThe testset would be: " + testsetname);
			System.out.println("The Release for the testset would be: " + release);

			project_ref = ChkProject(restApi);		// check if project exist. Exit program otherwise...
			testset_ref = createTestSet(restApi, testsetname);

			addReleasetoTestSet(restApi, release, testset_ref, project_ref);

			JsonArray testcases_Array = new JsonArray();

			CsvReader myFile = null;

			myFile = new CsvReader(args[0]);

			//To get the total number of testcases in the csv file
			int total_testcases_num = 0;
			// Counts every record including the header, then drops one. Example: a header plus 3
			// rows gives 4, then 3. An empty file gives -1, which fails the later check.
			while (myFile.readRecord()){
				total_testcases_num++;
			}
			total_testcases_num--;

			myFile.close();

			//create the testcaseresult and the testset for the result to be added to
			myFile = new CsvReader(args[0]);

			int line = 0;

			//looping through the csv file and check for verdict
			while(myFile.readRecord()){

				String[] records_data;
				String tstname, packagename, classname, folder_path, verdict, parent_folder, sub_folder;
				String[] folder_name;

				// Record 0 is the header. It sets build_num before any data row reads it, so every
				// result carries the same build.
				if(line !=0){
					records_data = myFile.getValues();

					tstname = records_data[0];
					verdict = records_data[1];
					packagename = records_data[2];
					classname = records_data[3];
					// Columns used are 0 name, 1 verdict, 2 package, 3 class and 5 folder path;
					// column 4 is not read here.
					folder_path = records_data[5];
					folder_name = getFolderName(folder_path);
					parent_folder = folder_name[0];
					sub_folder = folder_name[1];

					System.out.println("Testcase #: "+line+" out of "+total_testcases_num+" testcases.");
					System.out.println("testname is: " + tstname);
					System.out.println("decription is: " + packagename + " " + classname);
	    			System.out.println("verdict is: " + verdict);
	    			System.out.println("Build is: " + build_num);

					testres_ref = createTestCaseResults(restApi, tstname, packagename, classname, verdict, build_num, parent_folder, sub_folder, project_ref, testset_ref, testcases_Array);
					testres_refs_Array.add(testres_ref);

					System.out.println("\n----------------------------------------------");
				}

	     		else{
	            	// header row carries the build number
	            	String[] header_data = myFile.getValues();
	            	// The build number sits in the header's ninth column (index 8).
	            	build_num = header_data[8];
	            }

				line++;


			}
			myFile.close();

			System.out.println("Total number of testcases in the csv file: " + total_testcases_num);
			// Equality shows that every data row produced a result, since a failed create adds
			// nothing. The size > 0 check also rejects a CSV with no data rows.
			if(testcases_Array.size() == total_testcases_num && testcases_Array.size() > 0){
				System.out.println("The JsonArray contain all testcases from csv file. We'll add these testcases to the testset now.");
				testcases_to_testset(restApi, testcases_Array, testset_ref);
			}else{
				System.out.println("The JsonArray does not contain all testcases. Something is wrong... \nProgram would exit now...");
				System.exit(1);
			}

			// Results are linked to the test set only after its test cases were attached.
			testresult_to_testset(restApi, testres_refs_Array, testset_ref);

		} finally {

			System.out.println("\nDONE.");

			// Releases the REST client's connection resources on both normal and exceptional exit.
			restApi.close();
		}
	}


}
