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
public class TEMP {
	
	/**
	 * Method to see if a particular test case exists in the folder containing it
	 * @param r : the rally rest API connection object
	 * @param tstname : name of the test case
	 * @param desc : description of the test case
	 * @param tagx : tag of the test case
	 * @param val_in : validation input of the test case
	 * @param val_res : validation result of the test case
	 * @param folderNames : the subfolders name arranged as folderNames[0]// folderNames[1] // ...folderNames[n]
	 * @param Type : type of the testcase
	 * @param Method : method of the testcase
	 * @param wspace : workspace reference
	 * @param proj_ref : project reference
	 * @return : the existing or new test case_ref
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public static String check_testcases_testfolders(RallyRestApi r, String tstname, String desc, String tagx, String val_in, String val_res, String [] folderNames, String Type, String Method, String wspace, String proj_ref) throws IOException, URISyntaxException{
 		// The WSAPI version and application name are set again on every call, so every query below
 		// runs against this version whichever method ran before.
 		r.setWsapiVersion("1.37");
		r.setApplicationName("Export testcases and their results into rally");
		String testCaseRef = null;
		String folder_ref=null;
		
		// Order matters: folder_ref carries the folder found or created at level j-1 into the
		// Parent filter at level j. If folderNames is empty the loop does nothing, folder_ref stays null
		// and the test case is looked up and created with no folder.
		for(int j=0; j<folderNames.length;j++) {
			// create the paths in rally
			if(j==0) {
				// finding or creating the parent testfolder
				try {
					QueryRequest parent1 = new QueryRequest("TestFolder");
					parent1.setFetch(new Fetch("Name","Project"));
					parent1.setWorkspace(wspace);
					parent1.setProject(proj_ref);
					// The string "null" in the Parent filter restricts the match to top-level
					// folders, so a subfolder with the same name is not taken as the root.
					parent1.setQueryFilter((new QueryFilter("name","=",folderNames[j]).and(new QueryFilter("Project","=",proj_ref)).and(new QueryFilter("Parent","=","null"))));
					QueryResponse parent2 = r.query(parent1);
					// get(0) throws IndexOutOfBoundsException when nothing matches, and the catch
					// below treats that as "not found, create it". If several folders match, the
					// first result is used.
					folder_ref = parent2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
					System.out.println("Parent folder: " + folderNames[j] + " found.");				
				}
				catch(IndexOutOfBoundsException e) {
					System.out.println("The Parent folder: " + folderNames[j] + " not found. \nCreating it now...");
					folder_ref = createTestFolder(r,folderNames[j], wspace, proj_ref );
				}
			}
			else {
				// finding or creating a subfolder
				try {
					QueryRequest subf1 = new QueryRequest("TestFolder");
					subf1.setFetch(new Fetch("Name","Parent","Project"));
					subf1.setWorkspace(wspace);
					subf1.setProject(proj_ref);
					subf1.setQueryFilter((new QueryFilter("name","=",folderNames[j]).and(new QueryFilter("Parent","=",folder_ref)).and(new QueryFilter("Project","=",proj_ref))));
					QueryResponse subf2 = r.query(subf1);
					folder_ref=subf2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();	
					System.out.println("subfolder: " + folderNames[j] + " found.");
				}
				catch(IndexOutOfBoundsException e) {
					System.out.println("The subfolder: " + folderNames[j] + " not found. \nCreating it now...");
					// The new subfolder's ref becomes folder_ref, so the next level is created
					// under it.
					folder_ref = createSubFolder(r, folderNames[j], wspace , proj_ref, folder_ref);
				}
			}
		}
	
		try {
			QueryRequest testCaseRequest = new QueryRequest("TestCase");
			testCaseRequest.setFetch(new Fetch("Name","testfolder","FormattedID"));
			testCaseRequest.setWorkspace(wspace);
			testCaseRequest.setProject(proj_ref);
			testCaseRequest.setQueryFilter((new QueryFilter("Name","=",tstname).and(new QueryFilter("testfolder","=",folder_ref))));
			QueryResponse testCaseQueryResponse = r.query(testCaseRequest);
			// As with the folders, an empty result makes get(0) throw, and the catch creates the
			// test case inside the innermost folder.
			testCaseRef = testCaseQueryResponse.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
			System.out.println("TestCase found.");			
		}
		catch(IndexOutOfBoundsException e) {
			System.out.println("The testcase " + tstname + " not found. \nCreating the testcase now...");
			testCaseRef = createTestCase(r,tstname,desc,tagx,wspace,proj_ref,folder_ref,val_in,val_res,Type,Method);
		}
		return testCaseRef;
	}

	/**
	 * method to create or check testcaseresult in rally
	 * @param r : rally rest api object
	 * @param verdict : verdict of the test case result
	 * @param build : Build tag
	 * @param wspace_ref : workspace reference
	 * @param proj_ref : project reference
	 * @param testcases: the JSON array of testcases
	 * @param testCaseRef : String containing the reference of the test case
	 * @param testset_ref : Test Set reference
	 * @throws IOException
	 * @return testresult_ref
	 */
	public static String createResult(RallyRestApi r,String verdict, String build,String wspace_ref,String proj_ref, JsonArray testcases, String testCaseRef,String testset_ref ) throws IOException{
		
		// Removes every result for this test case, build and test set before a new one is written.
		// The loop ends either when a delete fails or when the query returns nothing and get(0)
		// throws, which the catch swallows. Rerunning the same build therefore replaces results
		// instead of adding duplicates.
		try {
			DeleteResponse del2;
			do {
				QueryRequest resultexist1 = new QueryRequest("TestCaseResult");
				resultexist1.setWorkspace(wspace_ref);
				resultexist1.setProject(proj_ref);
				resultexist1.setQueryFilter((new QueryFilter("TestCase","=",testCaseRef).and(new QueryFilter("Build","=",build)).and(new QueryFilter("TestSet","=",testset_ref))));
				QueryResponse resultexist2 = r.query(resultexist1);
				String result_ref = resultexist2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
				DeleteRequest del1 = new DeleteRequest(result_ref);
				del2 = r.delete(del1);
				if(del2.wasSuccessful()) {System.out.println("TestCaseResult already existed for this build...Deleted Now....Putting the new testcaseresult in its place...");}
				} while (del2.wasSuccessful());
			}
		catch(IndexOutOfBoundsException e){
			System.out.println("");
		}
		// Second sweep with the same pattern: deletes all of this test case's results that belong
		// to no test set, whatever their build.
		try {
			DeleteResponse deleteResponse;
			int i = 0;		
			do {
				QueryRequest testrezRequest = new QueryRequest("TestCaseResult");
				testrezRequest.setWorkspace(wspace_ref);
				testrezRequest.setProject(proj_ref);
				testrezRequest.setQueryFilter((new QueryFilter("TestCase","=",testCaseRef).and(new QueryFilter("TestSet","=","null"))));
				QueryResponse testrezQueryResponse = r.query(testrezRequest);	
				String result_ref = testrezQueryResponse.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
				DeleteRequest deleteRequest = new DeleteRequest(result_ref);
				deleteResponse = r.delete(deleteRequest);				
				if(deleteResponse.wasSuccessful()) {
					i++;
					System.out.println("testcaseresult (not linked to any testset) deleted...."+i);
				}
			}while(deleteResponse.wasSuccessful());
		}
		catch(IndexOutOfBoundsException e) {
			System.out.println("");
		}
		System.out.println("Creating Test Case Result...");		
		JsonObject newTestCaseResult = new JsonObject();
		newTestCaseResult.addProperty("Verdict", verdict);
		newTestCaseResult.addProperty("Date", getDateTime());
		newTestCaseResult.addProperty("Build", build);
		newTestCaseResult.addProperty("TestCase", testCaseRef);
		newTestCaseResult.addProperty("Workspace", wspace_ref);
		newTestCaseResult.addProperty("Project", proj_ref);		    
		CreateRequest createRequest = new CreateRequest("testcaseresult", newTestCaseResult);
		CreateResponse createResponse = r.create(createRequest);
		if(!createResponse.wasSuccessful()) {	
		        String[] createErrors = createResponse.getErrors();
		        System.out.println("Error occurred creating Test results: ");
		        for (int i=0; i<createErrors.length; i++) {
		            System.out.println(createErrors[i]);
		        }
		        return null;
		}
		else {
		        System.out.println(String.format("Created %s", createResponse.getObject().get("_ref").getAsString()));
		        String ref = Ref.getRelativeRef(createResponse.getObject().get("_ref").getAsString());
		        System.out.println(String.format("\nReading Test Case Result %s...", ref));
		        GetRequest getRequest = new GetRequest(ref);
		        getRequest.setFetch(new Fetch("Date", "Verdict"));
		        GetResponse getResponse = r.get(getRequest);
		        JsonObject obj = getResponse.getObject();
		        System.out.println(String.format("Test Case Result: Date = %s, Verdict = %s", obj.get("Date").getAsString(), obj.get("Verdict").getAsString()));				
		        }
        String testresult_ref = createResponse.getObject().get("_ref").getAsString();
    
		// The test case is added to the shared testcases array only when a result is created. main
		// later requires this array's size to equal the number of CSV data rows, so a row with an
		// empty verdict or a rejected result stops the test-set update.
		JsonObject testcase= new JsonObject();
	    testcase.addProperty("_ref",testCaseRef);
	    testcase.addProperty("Workspace",wspace_ref);
	    testcase.addProperty("Project",proj_ref);	
	    testcases.add(testcase);
	    
		return testresult_ref;
	}
	
	/**
	 * method to create testfolder in rally.
	 * @param r: RallyRestApi Object
	 * @param name : Name of testfolder
	 * @param wspace: workspace
	 * @param projectid : projectID
	 * @return testfolder_ref of the created testfolder
	 * @throws IOException
	 */
	public static String createTestFolder(RallyRestApi r, String name, String wspace, String projectid) throws IOException {
		JsonObject tf = new JsonObject();
		tf.addProperty("Name", name);
		tf.addProperty("Project", projectid);
		tf.addProperty("Workspace", wspace);
		//creating a new parent folder		
		CreateRequest c2 = new CreateRequest("testfolder", tf);
		CreateResponse creating2 = r.create(c2);
		if(creating2.wasSuccessful()) {
			System.out.println("ParentFolder: "+name + " Created.");
		}
		else {System.out.println("Error occurred creating Test Folder: " + String.join(" ", creating2.getErrors()));r.close();System.exit(1);}
		// The value returned is the relative ref, the same form createSubFolder returns.
		String ref_tf = creating2.getObject().get("_ref").getAsString();
		ref_tf = Ref.getRelativeRef(ref_tf);
		return ref_tf;
	}

	/**
	 * method to create subfolders in rally
	 * @param r: Rally rest api object
	 * @param name : name of the subfolder
	 * @param wspace_ref : workspace reference
	 * @param project_ref : project reference
	 * @param parent_ref : reference of the parent folder
	 * @return the created object_ref of the subfolder
	 * @throws IOException
	 */
	public static String createSubFolder(RallyRestApi r, String name, String wspace_ref, String project_ref, String parent_ref) throws IOException {
		JsonObject tf = new JsonObject();
		tf.addProperty("Name", name);
		tf.addProperty("Parent", parent_ref);
		tf.addProperty("Project", project_ref);
		tf.addProperty("Workspace", wspace_ref);
		//creating a new subfolder 		
		CreateRequest c2 = new CreateRequest("testfolder", tf);
		CreateResponse creating2 = r.create(c2);
		if(creating2.wasSuccessful()){
			System.out.println("Subfolder: "+name + " created.");
		}		
		else {System.out.println("Error occurred creating Test Folder: " + String.join(" ", creating2.getErrors()));r.close();System.exit(1);}
		return Ref.getRelativeRef(creating2.getObject().get("_ref").getAsString());	
	}



	/**
	 * method to create a tag in rally
	 * @param r rally rest api object
	 * @param wspace work space reference
	 * @param proj the project reference
	 * @param name name of the tag
	 * @throws IOException
	 */
	public static void createTag(RallyRestApi r, String wspace, String proj, String name) throws IOException{
		try {
			JsonObject mytag = new JsonObject();
			mytag.addProperty("Name",name);
			mytag.addProperty("Workspace",wspace);
			mytag.addProperty("Project", proj);
			CreateRequest mytagc = new CreateRequest("Tag", mytag);
			CreateResponse mytagcc = r.create(mytagc);
			Ref.getRelativeRef(mytagcc.getObject().get("_ref").getAsString());
			if(mytagcc.wasSuccessful()){
				System.out.println("Tag created.");
			}			
		}
	catch(NullPointerException n) {
			n.printStackTrace();
			System.out.println("PROBLEM WITH CREATING THE TAG!\nPlease make sure the tag only contains string data type (The string data type can contain characters, line feeds, carriage returns, and tab characters.)");
			System.out.println("Also, the size of the tag should not exceed 32.");
			System.out.println("The program would exit now...");
			r.close();
			System.exit(1);
		}
	}
	
	/**
	 * method to check the tag and create it if it does not exist
	 * @param r : rally rest api object
	 * @param wspace : workspace reference
	 * @param proj : project reference
	 * @param tagname : tag name string
	 * @throws IOException
	 */
	public static void ChkTag(RallyRestApi r, String wspace, String proj, String tagname) throws IOException {
		boolean tagfound=false;
		QueryRequest alltags = new QueryRequest("Tag");
		alltags.setWorkspace(wspace);
		alltags.setProject(proj);
		alltags.setQueryFilter(new QueryFilter("Name","=",tagname));
		QueryResponse resp = r.query(alltags);
		// A tag counts as found when at least one tag has this name; only zero matches lead to
		// createTag.
		if (resp.wasSuccessful() && resp.getResults().size() >= 1) {
			System.out.println("Tag found...");
			tagfound=true;
		}		
		if(!tagfound) {				
			System.out.println("Tag for this testcase is missing..creating now...");
			createTag(r,wspace,proj,tagname);				
		}		
	}	
	
	/**
	 * method to create a test case in rally
	 * @param r : the Rally rest api object
	 * @param name : name of the testcase
	 * @param description : description of the test case
	 * @param tagx : tag of the test case
	 * @param wspace_ref : workspace reference
	 * @param projref :  project reference
	 * @param testfolderID : testfolder reference
	 * @param val_input : validation input
	 * @param val_exp_result :  validation expected result
	 * @param type : type of the testcase
	 * @param method : method of the testcase
	 * @return the relative ref of the created testcase
	 * @throws IOException
	 */
	public static String createTestCase(RallyRestApi r, String name, String description, String tagx,  String wspace_ref, String projref, String testfolderID, String val_input,String val_exp_result, String type, String method) throws IOException{
		JsonObject newTest = new JsonObject();
		newTest.addProperty("Name", name);
		newTest.addProperty("Description", description);
		newTest.addProperty("TestFolder", testfolderID);
		newTest.addProperty("Project", projref);
		newTest.addProperty("Workspace", wspace_ref);	
		newTest.addProperty("ValidationInput",val_input);
		newTest.addProperty("ValidationExpectedResult",val_exp_result);
		newTest.addProperty("Type", type);
		newTest.addProperty("Method", method);
		
		CreateRequest c1 = new CreateRequest("testcase", newTest);
		CreateResponse creating1 = r.create(c1);
		String ref_testcase = null;
		if(creating1.wasSuccessful()){
			ref_testcase = creating1.getObject().get("_ref").getAsString();
			ref_testcase = Ref.getRelativeRef(ref_testcase);
			System.out.println("testcase created.");
			// Tags are attached only after the test case exists, because the update needs its ref.
			// An empty tagx skips tagging, but a null tagx would throw here.
			if(!tagx.isEmpty()) {
				ChkTag(r,wspace_ref,projref,tagx);
				boolean tagfound=false;
				QueryRequest tg = new QueryRequest("Tag");
				tg.setWorkspace(wspace_ref);
				tg.setProject(projref);
				tg.setQueryFilter(new QueryFilter("Name","=",tagx));
				QueryResponse resp = r.query(tg);
				if (resp.wasSuccessful() && resp.getResults().size() == 1) {
					System.out.println("The tag: "+tagx+" is found.");
					tagfound=true;
				}		
				if(!tagfound) {
					System.out.println("The tag wasn't found for this testcase. something weird is going on...");
				}
				// The update sends a one-element Tags array, so the test case ends up with only
				// this tag, taken from the first query result.
				JsonArray tags = new JsonArray();
				tags.add(resp.getResults().get(0));
				System.out.println("Updating testcase tags...");
				JsonObject updatedtesttag = new JsonObject();
				updatedtesttag.add("Tags", tags);
				UpdateRequest updatetag = new UpdateRequest(ref_testcase, updatedtesttag);
				UpdateResponse updatetagresp = r.update(updatetag);
				if(updatetagresp.wasSuccessful()){System.out.println("Tag successfully added to the test case");}			
			}
			else {System.out.println("Tag for this testcase is Null...\nSkipping Tag...");}
		}
		else {System.out.println("Error occurred creating Test Case: " + String.join(" ", creating1.getErrors()));}
		return ref_testcase;		
	}

	/**
	 * method to create or return a test set
	 * @param r : rally rest api object
	 * @param wspace_ref : workspace reference
	 * @param proj_ref : project reference
	 * @param testsetname : name of the testset
	 * @return the ref of the existing or newly created testset
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static String createTestSet(RallyRestApi r, String wspace_ref, String proj_ref,String testsetname) throws IOException, InterruptedException{
		String testset_ref=null;
		try {
			QueryRequest testset = new QueryRequest("TestSet");
			testset.setFetch(new Fetch("Name"));
			testset.setWorkspace(wspace_ref);
			testset.setProject(proj_ref);		        
			testset.setQueryFilter(new QueryFilter("Name", "=",testsetname));		        
			QueryResponse ts_resp = r.query(testset);				
			// The first test set with this name in the project is reused. The create branch only
			// runs when the query is empty.
			testset_ref = ts_resp.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
			System.out.println("TestSet was found.");				
		 	}
		catch(IndexOutOfBoundsException e) {
			System.out.println("TestSet was not found.");
			System.out.println("Creating a new TestSet now...");
			JsonObject mytestset = new JsonObject();
			mytestset.addProperty("Name", testsetname);
			mytestset.addProperty("ScheduleState", "Defined");
			mytestset.addProperty("Workspace", wspace_ref);
			mytestset.addProperty("Project", proj_ref);		
			CreateRequest ct = new CreateRequest("testset", mytestset);		
			CreateResponse cr = r.create(ct);				
							
			if(cr.wasSuccessful()) {
				System.out.println("\nTestSet with name: " + testsetname + " successfully created.");				
				}			
			else {System.out.println("Error occurred creating Test Set: " + String.join(" ", cr.getErrors()));r.close();System.exit(1);}
			// Unlike the found branch, this is the ref exactly as the create response returns it,
			// with no conversion to a relative ref.
			testset_ref = cr.getObject().get("_ref").getAsString();
		    }
		return testset_ref;		
	}
	
	/**
	 * method to add the testcases to a testset
	 * @param r : rally rest api object
	 * @param wspace_ref : workspace reference
	 * @param proj_ref : project reference
	 * @param testcases : testcase reference numbers
	 * @param testset_ref : testset reference numbers
	 * @throws IOException 
	 */
	public static void testcases_to_testset(RallyRestApi r, String wspace_ref, String proj_ref, JsonArray testcases, String testset_ref) throws IOException {
		System.out.println("\nAdding testcases to the testset now...");		
		JsonObject testCasesUpdate = new JsonObject();
		// The update replaces the test set's TestCases with this array. It holds one entry per
		// result created in this run, so a test case with several rows appears several times.
		testCasesUpdate.add("TestCases", testcases);
		testCasesUpdate.addProperty("Workspace", wspace_ref);
		testCasesUpdate.addProperty("Project", proj_ref);
		UpdateRequest testCasesUpdateRequest = new UpdateRequest(testset_ref, testCasesUpdate);
		UpdateResponse testCasesUpdateResponse = r.update(testCasesUpdateRequest);
		if(testCasesUpdateResponse.wasSuccessful()){
			System.out.println("testcases successfully added to testset: " + testset_ref+"\n");			
		}
	}

	/**
	 * method to add the testcase results to a testset
	 * @param r : rally rest api object
	 * @param wspace_ref : workspace reference
	 * @param proj_ref : project reference
	 * @param testres_refs : all the testcase results references
	 * @param testset_ref : the test set ref number
	 * @throws IOException
	 */
	public static void testresult_to_testset(RallyRestApi r, String wspace_ref, String proj_ref, ArrayList<String> testres_refs, String testset_ref) throws IOException {
		System.out.println("Adding results to the testset now...\n");		
		// Each result is linked with its own update request, one network call per result.
		for (String testres_ref: testres_refs){
			JsonObject resultUpdate = new JsonObject();
			System.out.println("test result: " + testres_ref);
			resultUpdate.addProperty("TestSet",testset_ref);
			resultUpdate.addProperty("Project",proj_ref);
			resultUpdate.addProperty("Workspace",wspace_ref);
			UpdateRequest req = new UpdateRequest(testres_ref, resultUpdate);
			UpdateResponse resp = r.update(req);
			if(resp.wasSuccessful()) {System.out.println("successfully added to testset: " + testset_ref+"\n");}
		}
		System.out.println("----------------------------------\nResults successfully added to TestSet\n----------------------------------");
	}
	
	/**
	 * method to return all the names of the folders and subfolders in the csv file.
	 * @param s : a string containing the path of the folders in the "pathname" column
	 * @return : the string array containing the folder and subfolder path in rally
	 */
	public static String[] getFolderName(String s) {
		// Splits on the literal "//": "A//B//C" gives {"A","B","C"}. An empty string gives a
		// zero-length array, which leaves the test case without a folder.
		String[] foldername = new String[0] ;
		if (!(s.isEmpty())) {
			String t[] = s.split("//");
			return t;
		}
		return foldername; 
	}
	
	/**
	 * method to return the current date time in a certain format
	 * @return the formatted date time string
	 */
	public static String getDateTime(){
		Date date1 = new Date();
		// The pattern gives local time down to the second with no time zone, in the form
		// yyyy-MM-ddTHH:mm:ss.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String formattedDate = sdf.format(date1);
		return formattedDate;								
	}
	
	/**
	 * method to add release to testset
	 * @param r : rally rest api object
	 * @param wspace_ref : workspace reference
	 * @param release_name : desired release name
	 * @param testset_Ref : reference of the testset
	 * @param project_ref : project reference
	 * @throws IOException
	 */
	public static void addReleasetoTestSet(RallyRestApi r, String wspace_ref, String release_name, String testset_Ref, String project_ref) throws IOException, InterruptedException {		
		QueryRequest releaseQuery = new QueryRequest("release");		
		releaseQuery.setWorkspace(wspace_ref);
		releaseQuery.setProject(project_ref);
		releaseQuery.setQueryFilter(new QueryFilter("project","=",project_ref));
		QueryResponse resp = r.query(releaseQuery);
		String temp_ref = null;
		if (resp.wasSuccessful()){
			// Release names are matched exactly, so case matters. If several releases share the
			// name the last one wins. If none matches, temp_ref stays null and the test set's
			// Release is set to null.
			for (JsonElement result : resp.getResults()) {
				JsonObject temp = result.getAsJsonObject();
				if(temp.get("Name").getAsString().equals(release_name)) {temp_ref = temp.get("_ref").getAsString();}
				}			 
			}
		JsonObject releaseUpdate = new JsonObject();
		releaseUpdate.addProperty("Release", temp_ref);
		UpdateRequest req = new UpdateRequest(testset_Ref, releaseUpdate);
		UpdateResponse respo = r.update(req);
		if(respo.wasSuccessful()) {
			System.out.println("If Release: "+ release_name+" exists...its added to the testset.\n\n");
		}
	}
	
	/**
	 * method to Base64-encode the password in the properties file
	 * @param filename : the properties file
	 * @throws IOException
	 */
	public static void pwd_encrypt(String filename) throws IOException {
		Properties props = new Properties();
		File f = new File(filename);
		try (InputStream in = new FileInputStream(f)) {props.load(in);}
		String s = props.getProperty("user.password");				
		String newpw;
		
		// The "encrypted-" prefix is the marker main checks to decide whether to decode. store()
		// rewrites the whole properties file, dropping any comments it had.
		newpw = "encrypted-" + Base64.encodeObject(s);
		props.setProperty("user.password",newpw);				
		OutputStream out = new FileOutputStream( f );
		props.store(out, "Rally login details");				
		out.close();
	}

	

	//main method - execution starts here
	public static void main(String[] args) throws URISyntaxException, IOException, InterruptedException, ClassNotFoundException {	
			
			String config_file = "rally2.properties";
			Properties props = new Properties();
			File f = new File(config_file);				
			InputStream inp = new FileInputStream(f);				
			props.load(inp);
			inp.close();
			String usr = props.getProperty("user.name");
			String pw = props.getProperty("user.password");
			String ws = props.getProperty("workspace");
			String proj = props.getProperty("project");
			String ts = props.getProperty("testset");
			String release = props.getProperty("release");
			String build = props.getProperty("build");
			
			
			// On the first run the file is rewritten in encoded form while pw keeps the plain
			// value for this run. Later runs strip the prefix and decode. Every occurrence of
			// "encrypted-" is removed, not just the leading one.
			if(!pw.contains("encrypted-")) {
				pwd_encrypt(config_file);				
			}
			else {
				pw = (String)Base64.decodeToObject(pw.replace("encrypted-", ""));
			}
				
			//***********VARIABLES DECLARATIONS************			
			String project_ref = null ;
			String Wspace_ref = null;
			String testcase_ref = null;
			String testres_ref = null;
			String testset_ref = null;
			JsonArray testcases = new JsonArray();
			ArrayList<String> testres_refs = new ArrayList<String>();
			//***********OPEN CONNNECTION TO RALLY***************
			
			final RallyRestApi restApi = new RallyRestApi(new URI(System.getProperty("rally.server", "https://rally1.rallydev.com")),usr,pw);
			try {							
					QueryRequest subscriptionRequest = new QueryRequest("Subscriptions");
			        subscriptionRequest.setFetch(new Fetch("Name","Workspaces"));
			        QueryResponse subscriptionQueryResponse = restApi.query(subscriptionRequest);
			        String subName = subscriptionQueryResponse.getResults().get(0).getAsJsonObject().get("Name").toString();
			        System.out.println("Read Subscription: " + subName);

			        JsonArray myWorkspaces = subscriptionQueryResponse.getResults().get(0).getAsJsonObject().get("Workspaces").getAsJsonArray();

			        /* Iterate through your workspaces in order to get ref details. Then using this ref, read each workspace */
			        
			        for (int i=0;i<myWorkspaces.size();i++) {
			            JsonObject workspaceObject = myWorkspaces.get(i).getAsJsonObject();
			            String workspaceRef = workspaceObject.get("_ref").getAsString();
			            GetRequest workspaceRequest = new GetRequest(workspaceRef);
			            workspaceRequest.setFetch(new Fetch("Name"));
			            GetResponse workspaceResponse = restApi.get(workspaceRequest);
			            JsonObject workspaceObj = workspaceResponse.getObject();
			            String workspaceName = workspaceObj.get("Name").getAsString();

			            // The workspace is matched by exact name. If none matches, Wspace_ref
			            // stays null, and if several match the last one wins.
			            if(workspaceName.equals(ws)) {
			                System.out.printf("Workspace found ==> %s\n", workspaceName);			                
			                Wspace_ref = workspaceRef;}
			           
			        }
			       
					//***************THE PROJECT AND ITS ATTRIBUTES*************		
									
					try{						
						QueryRequest proj1 = new QueryRequest("Project");				        
				        proj1.setFetch(new Fetch("Name"));
				        proj1.setWorkspace(Wspace_ref);
				        proj1.setQueryFilter((new QueryFilter("Name", "=", proj)));
				        QueryResponse proj2 = restApi.query(proj1);
				        // The project is matched by exact name within the workspace, and the first
				        // match is used. No match ends the program here.
				        project_ref = proj2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
						System.out.println("Project found.");
					}
					catch(IndexOutOfBoundsException e) {
						System.out.println("Query for the project: " + proj +" failed. exiting...");
						restApi.close();
						System.exit(1);
					}
					
					// This query only lists release names for the user. Unlike the other queries,
					// it sets no workspace.
					QueryRequest releaseQuery = new QueryRequest("release");
					releaseQuery.setProject(project_ref);
					releaseQuery.setQueryFilter(new QueryFilter("project","=",project_ref));
					QueryResponse resp = restApi.query(releaseQuery);
					if (resp.wasSuccessful()){
						System.out.println("\nHere is the list of all release names in this project...");
						for (JsonElement result : resp.getResults()) {
							JsonObject temp = result.getAsJsonObject();
							System.out.println(temp.get("Name").getAsString());
							}
						System.out.println("\n\n");
						}
					
					//****************CREATING TEST SET*****************  					
					//*************************************************					
					testset_ref = createTestSet(restApi, Wspace_ref, project_ref, ts);					
					//***add the release to the testset*if exist****
					addReleasetoTestSet(restApi,Wspace_ref,release,testset_ref,project_ref);					
					//*************************************************
					
					//*****************CREATING THE TESTCASES IN RALLY******* 					
					CsvReader myfile = new CsvReader(args[0]);
					// The first pass only counts records so that progress can be printed as "i of
					// n". The reader is then reopened because CsvReader cannot rewind.
					int num_of_testcases=0;
					while(myfile.readRecord()) {
						num_of_testcases++;
					}
					// the first record is the header row
					num_of_testcases = num_of_testcases-1;
					myfile.close();
					myfile = new CsvReader(args[0]);
					int i = 0;					
					while(myfile.readRecord()){
						
						// i == 0 is the header row and is skipped, so data rows are numbered from
						// 1.
						if(i>0) {
							String [] myargs = myfile.getValues();
							// Each data row needs at least nine columns in this order: name,
							// verdict, description, folder path, type, method, tag, validation
							// input, expected result.
							String tstname=myargs[0];
							String verdict=myargs[1];
							String description = myargs[2];
							String [] folderNames = ExportTRtoRally.getFolderName(myargs[3]);
							String type = myargs[4];
							String method = myargs[5];												
							String tag = myargs[6];
							String val_input = myargs[7];
							String val_result = myargs[8];
													
							System.out.println("----------------------------------------------");
							System.out.println("testcase "+i+" of " + num_of_testcases);
							System.out.println("testname is: "+tstname);
							System.out.println("verdict is: "+verdict);
							System.out.println("Build is: "+ build);		
							testcase_ref = check_testcases_testfolders(restApi,tstname, description,tag,val_input, val_result, folderNames,type,method,Wspace_ref,project_ref);
							if(!verdict.isEmpty()){testres_ref = createResult(restApi,verdict,build,Wspace_ref,project_ref, testcases, testcase_ref,testset_ref);}
							else{System.out.println("No 'Verdict' is available for this testcase");}
							// A row with no verdict still appends testres_ref, which then holds
							// the value left from the previous row, or null if no result has been
							// created yet.
							testres_refs.add(testres_ref);
							System.out.println("----------------------------------------------");							
						}
						i++;						
					}
					myfile.close();
					
					System.out.println("\nTotal number of results in the csv file: "+ num_of_testcases);
					// The test set is only updated when every data row produced a result, and at
					// least one did. Otherwise the program exits with status 1 before linking
					// results.
					if(testcases.size()==num_of_testcases && testcases.size()>0) {					
						testcases_to_testset(restApi,Wspace_ref,project_ref,testcases,testset_ref);						
					}
					else {System.out.println("PROBLEM!");restApi.close();System.exit(1);}
					
					testresult_to_testset(restApi,Wspace_ref,project_ref,testres_refs,testset_ref);
			}			
			finally {
					// This runs on every exit path of the try, including exceptions, so the
					// connection is always closed. Calls to System.exit inside the try skip it.
					System.out.println("\n***DONE***");					
					restApi.close();
				}
		}
	}
