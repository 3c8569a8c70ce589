/*
 * Exports rows of a CSV file as test case results on a Rally server and groups them under one test
 * set tied to a chosen release. main signs in with a single RallyRestApi client that every method
 * shares. It prompts on standard input for the project, the release and the test set, then finds
 * or creates that test set and attaches the release. Each result row goes through
 * createTestCaseResults, which appends its test case to a JsonArray owned by main and returns the
 * new result's ref. Only when every row produced an entry does main replace the test set's
 * TestCases with that array and point each result at the set.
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
import java.util.Iterator;
import java.util.Properties;
import java.util.Scanner;


/**
 * 
 * Reads test results from a CSV file and exports them as test case results to the corresponding
 * test cases in the Rally tool, then groups them under a test set of the chosen release.
 *
 */

public class ExportTRtoRally {
	
	/**
	 * Finds the test case by walking folderNames, replaces any result already stored
	 * for the same build, creates a new result, and appends the test case ref to testcases. Any
	 * missing folder or test case ends the whole process through System.exit(1), not through an
	 * exception. Returns the new result's ref, or null when the server rejects the result.
	 */
	public static String createTestCaseResults(RallyRestApi r, String tstname, String verdict, String build,  String [] folderNames, String Type, String Method, String proj_ref, String testset_ref, JsonArray testcases)throws IOException, URISyntaxException {
		 
	
		// setWsapiVersion changes the shared client, so every later request through r, including
		// those back in main, uses this version. It is set before the folder queries so that they
		// run against it.
		r.setWsapiVersion("1.37");
		r.setApplicationName("Test results export");

		String testCaseRef = null;
		String folder_ref = null;
		
		
		// An empty folderNames skips this loop, leaving folder_ref null, and the test case query then
		// filters on a null test folder.
		for (int j=0 ;j<folderNames.length;j++)
		{			
			// The first name must be a top-level folder (Parent = null) in the project. Each later
			// name is looked up under the folder found just before it, so the order of folderNames
			// matters.
			if (j==0)
			{
				try
				{
					QueryRequest parent1 = new QueryRequest("TestFolder");
					parent1.setFetch(new Fetch("Name","Project"));
					parent1.setQueryFilter(new QueryFilter("name","=", folderNames[j]).and(new QueryFilter("Project","=",proj_ref)).and(new QueryFilter("Parent","=","null")));

					QueryResponse parent2 = r.query(parent1);
					// get(0) on an empty result list throws IndexOutOfBoundsException, which is
					// how a missing folder is detected. When several folders match, the first one
					// returned is used.
					folder_ref = parent2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
					
					System.out.println("Parent folder: " + folderNames[j] + " found.");
				}
				catch (IndexOutOfBoundsException e)
				{
					System.out.println("The Parent folder: " + folderNames[j] + " not found. \nexiting now...");
					System.exit(1);
				}
			}
			else
			{
				try
				{
					QueryRequest subf1 = new QueryRequest("TestFolder");
					subf1.setFetch(new Fetch("Name","Parent","Project"));
					subf1.setQueryFilter(new QueryFilter("name","=",folderNames[j]).and(new QueryFilter("Parent","=",folder_ref)).and(new QueryFilter("Project","=",proj_ref)));

					QueryResponse subf2 = r.query(subf1);
					// folder_ref is overwritten at each level, so after the loop it names the
					// deepest folder: ["Smoke","Login"] ends on Login, found under the top-level
					// Smoke.
					folder_ref = subf2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
					
					System.out.println("subfolder: " + folderNames[j] + " found.");
				}
				catch (IndexOutOfBoundsException e)
				{
					System.out.println("The subfolder: " + folderNames[j] + " not found. \nexiting now...");
					System.exit(1);
				}
				
			}
		}
		
		try
		{
			QueryRequest testCaseRequest = new QueryRequest("TestCase");
			testCaseRequest.setFetch(new Fetch("Name","testfolder","FormattedID"));
			// All four filters must match, so a test case with the right name but a different
			// folder, Type or Method is not found and ends the run.
			testCaseRequest.setQueryFilter(new QueryFilter("Name", "=", tstname).and(new QueryFilter("testfolder","=",folder_ref).and(new QueryFilter("Type","=",Type).and(new QueryFilter("Method","=",Method)))));

			QueryResponse testCaseQueryResponse = r.query(testCaseRequest);
			
			testCaseRef = testCaseQueryResponse.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
			System.out.println("TestCase found.");
		}
		catch (IndexOutOfBoundsException e)
		{
			System.out.println("The testcase not found. \nexiting now...");
			System.exit(1);
		}


		

		String result_ref;
		
		// delete every existing testcaseresult for this particular TestCase & Build
		while (true)
		{
			// Each pass queries afresh and deletes only the first match. The loop goes on until
			// the query comes back empty (caught below) or a delete reports failure: two old
			// results for the build take three queries and two deletes.
			try 
			{
				QueryRequest resultexist1 = new QueryRequest("TestCaseResult");
				resultexist1.setQueryFilter(new QueryFilter("TestCase","=",testCaseRef).and(new QueryFilter("Build","=",build)));
				QueryResponse resultexist2 = r.query(resultexist1);

				result_ref = resultexist2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();

				DeleteRequest del1 = new DeleteRequest(result_ref);
				DeleteResponse del2 = r.delete(del1);
				
				if (del2.wasSuccessful())
					System.out.println("TestCaseResult already existed for this build...Deleted Now....Putting the new testcaseresult in its place...");

				if (!del2.wasSuccessful())
				{
					break;
				}
				
			}
			catch (IndexOutOfBoundsException e)
			{
				System.out.println("There is NO testcaseresult already existing for this particular build.");
				break;
			}

		}

		
		System.out.println("Creating Test Case Result...");

		// Date is the local time of this run in getDateTime's format, not a time taken from the
		// CSV.
		JsonObject newTestCaseResult = new JsonObject();
		newTestCaseResult.addProperty("Verdict", verdict);
		newTestCaseResult.addProperty("Date", getDateTime());
		newTestCaseResult.addProperty("Build", build);
		newTestCaseResult.addProperty("TestCase", testCaseRef);

		CreateRequest createRequest = new CreateRequest("testcaseresult", newTestCaseResult);

		CreateResponse createResponse = r.create(createRequest);

		// A failed create prints its errors and returns null without adding the test case, so
		// main's count check then stops the run before the test set is updated.
		if(!createResponse.wasSuccessful()) {
			String[] createErrors = createResponse.getErrors();
			System.out.println("Error occurred creating Test Case: ");
			for(int i=0;i<createErrors.length;i++) {
				System.out.println(createErrors[i]);
			}
			return null;
		} else {
			System.out.println(String.format("Created %s", createResponse.getObject().get("_ref").getAsString()));

			// The relative ref is used only for the read-back, which prints the stored Date and
			// Verdict.
			String ref = Ref.getRelativeRef(createResponse.getObject().get("_ref").getAsString());

			System.out.println(String.format("\nReading Test Case Result %s...", ref));

			GetRequest getRequest = new GetRequest(ref);
			getRequest.setFetch(new Fetch("Date","Verdict"));

			GetResponse getResponse = r.get(getRequest);

			JsonObject obj = getResponse.getObject();
			System.out.println(String.format("Test Case Result: Date = %s, Verdict = %s", obj.get("Date").getAsString(), obj.get("Verdict").getAsString()));
		}
		// The method returns the absolute _ref from the create response, and testresult_to_testset
		// later updates that object directly.
		String testresult_ref = createResponse.getObject().get("_ref").getAsString();
		
		JsonObject testcase = new JsonObject();
		testcase.addProperty("_ref", testCaseRef);

		// One entry is appended per successful row, so a test case listed in two rows appears
		// twice in the array.
		testcases.add(testcase);
		
		return testresult_ref;
		
	}
	

	/**
	 * Looks up a test set by Name alone and returns the first match's ref. Otherwise it creates
	 * one with that name and ScheduleState Defined and returns the new ref. The loop body breaks
	 * on its first pass either way, so it runs once, and a failed create ends the process.
	 */
	public static String createTestSet(RallyRestApi r, String testsetname) throws IOException, InterruptedException
	{
		String testset_ref = null;
		
		while (true)
		{
			try
			{	
				QueryRequest testset = new QueryRequest("TestSet");
				testset.setFetch(new Fetch("Name"));
				testset.setQueryFilter(new QueryFilter("Name","=",testsetname));

				QueryResponse ts_resp = r.query(testset);
				testset_ref = ts_resp.getResults().get(0).getAsJsonObject().get("_ref").getAsString();

				System.out.println("TestSet was found.");

				break;
			}
			catch (IndexOutOfBoundsException e)
			{
				System.out.println("TestSet was not found.");
				System.out.println("Creating a new TestSet now...");

				JsonObject mytestset = new JsonObject();
				mytestset.addProperty("Name", testsetname);
				mytestset.addProperty("ScheduleState", "Defined");
				
				CreateRequest ct = new CreateRequest("testset", mytestset);
				CreateResponse cr = r.create(ct);

				if (cr.wasSuccessful())
					System.out.println("\nTestSet with name: " + testsetname + " successfully created.");
				else {
					System.out.println("Error occurred creating Test Set: " + String.join(" ", cr.getErrors()));
					System.exit(1);
				}
				
				testset_ref = cr.getObject().get("_ref").getAsString();
				
				break;
			}
		}
		
		return testset_ref;

	}


	/**
	 * Prints the project names of the workspace in workspace_ref, then prompts until a typed name
	 * matches a project and returns the first match's ref. The lookup query by name sets no
	 * workspace of its own.
	 */
	public static String ChkProject(RallyRestApi r) throws IOException, InterruptedException
	{
		String project_ref = null; 
		Scanner scan = new Scanner(System.in);
		
		String workspace_ref = "https://rally1.rallydev.com/slm/webservice/v2.0/workspace/WORKSPACE_ID";
		QueryRequest projlist = new QueryRequest("Project");
		projlist.setFetch(new Fetch("Name"));
		projlist.setWorkspace(workspace_ref);
		QueryResponse resp_projlist = r.query(projlist); 
		
		System.out.println("\nHere is the list of all projects in your Example Workspace:\n-------------------------------------------------\n");
		Thread.sleep(2000);

		for(int i = 0; i < resp_projlist.getResults().size(); i++) 
		{
			System.out.println(resp_projlist.getResults().get(i).getAsJsonObject().get("Name").getAsString());
		}
		

		int in = 0;

		// in acts as a found flag. It becomes 1 only after get(0) succeeds, so an unknown name
		// repeats the prompt, and a one-second pause follows every attempt.
		while (!(in == 1))
		{
			try 
			{
				System.out.println("\nPlease enter the project name: ");
				String myproject = scan.nextLine();
				
				System.out.println(myproject);
					
				QueryRequest proj1 = new QueryRequest("Project");
				proj1.setFetch(new Fetch("Name"));
				proj1.setQueryFilter(new QueryFilter("Name", "=", myproject));

				QueryResponse proj2 = r.query(proj1);
				project_ref = proj2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
				in = 1;

				System.out.println("Project found.");
			}
			catch (IndexOutOfBoundsException e)
			{
				System.out.println("Project Not Found. Please try again or press CTRL+C to exit.");

			}

			Thread.sleep(1000);
			
		}
		
		return project_ref
;	
	}
	
	
	/**
	 * Sends the whole array as the TestCases value, so the set's collection becomes exactly these
	 * refs instead of being extended. The update response is not checked.
	 */
	public static void testcases_to_testset(RallyRestApi r,JsonArray testcases,String testset_ref) throws IOException
	{
		JsonObject testCasesUpdate = new JsonObject();
		testCasesUpdate.add("TestCases", testcases);

		UpdateRequest testCasesUpdateRequest = new UpdateRequest(testset_ref, testCasesUpdate);
		r.update(testCasesUpdateRequest);
	}
	
	
	/**
	 * Links each result to the test set by setting its TestSet field, one update per ref. A null
	 * ref means no test case entry was added for that row, and main exits on the count check
	 * before calling this, so no null arrives here.
	 */
	public static void testresult_to_testset(RallyRestApi r, ArrayList<String> testres_refs, String testset_ref) throws IOException
	{
		for(String testresRef : testres_refs) {
			JsonObject resultUpdate = new JsonObject();
			System.out.println(testset_ref);

			resultUpdate.addProperty("TestSet", testset_ref);

			UpdateRequest req = new UpdateRequest(testresRef, resultUpdate);
			UpdateResponse resp = r.update(req);

			if(resp.wasSuccessful()) {
				System.out.println("....");
			}
		}

		// This banner is printed after the loop whatever each update returned.
		System.out.println("----------------------------------\nResults successfully added to TestSet\n----------------------------------");
	}
	
	
	// splits a folder path such as "Parent//Sub//Sub" into its folder names
	public static String [] getFolderName (String s)
	{
		String [] foldername = {};
		
		if (!s.isEmpty())
		{
			// split drops trailing empty strings, so "A//B//" gives [A, B]. A leading "//" yields
			// an empty first name, which the top-level folder query then looks for.
			String [] t = s.split("//");
			
			return t;
		}
		
		return foldername;
	}
	
	

	/**
	 * Formats the current moment in the JVM's default time zone with second precision and no zone
	 * offset.
	 */
	public static String getDateTime()
	{
		Date date1 = new Date();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		return sdf.format(date1);
		
	}
	
   /**
    * Reads rally.properties from the working directory and replaces user.password with
    * Base64.encodeObject's output, which is the serialized string Base64-encoded. It then rewrites
    * the same file through Properties.store. A second run encodes the already encoded value again.
    */
   public static void pwd_encrypt() throws IOException
    {
        Properties props = new Properties();
        InputStream inp = null;
        File f = new File("rally.properties");
        inp = new FileInputStream(f);

        props.load(inp);
        inp.close();
        String s = props.getProperty("user.password");
        System.out.println("unencrypted: [hidden]");
        String newpw = Base64.encodeObject(s);
        System.out.println("excrypted: [hidden]");
        props.setProperty("user.password",newpw); 
        OutputStream out = new FileOutputStream(f);
        props.store(out,"Rally login details");
        out.close();
   
    }
   
    /**
     * Picks the project release whose Name equals release_name. The loop does not stop on a match,
     * so with duplicate names the last one wins. If nothing matches or the query fails, temp_ref
     * stays null and null is sent as the test set's Release.
     */
    public static void addReleasetoTestSet(RallyRestApi r,String release_name, String testset_Ref,String project_ref) throws IOException, InterruptedException 
	{
		QueryRequest releaseQuery = new QueryRequest("release");
		releaseQuery.setQueryFilter(new QueryFilter("project","=",project_ref));
	
		QueryResponse resp = r.query(releaseQuery);

    	String temp_ref =null;

    
    	if (resp.wasSuccessful())
		{
    		for (JsonElement result : resp.getResults())
			{
				JsonObject temp = result.getAsJsonObject();
				if (temp.get("Name").getAsString().equals(release_name))
				{
					temp_ref = temp.get("_ref").getAsString();
				}
    		}
		}
	
	
		JsonObject releaseUpdate = new JsonObject();
		releaseUpdate.addProperty("Release", temp_ref);
		UpdateRequest req = new UpdateRequest(testset_Ref, releaseUpdate);
		UpdateResponse respo = r.update(req);
		
		if (respo.wasSuccessful())
			System.out.println("Release is successfully added to the testset.");
		
    }
    
	/**
	 * args[0] and args[1] are given to the client as credentials, and args[2] is the CSV path. The
	 * server is the public Rally host unless the rally.server system property is set.
	 */
	public static void main(String[] args) throws URISyntaxException, IOException, InterruptedException, ClassNotFoundException 
	{
		String build_num = null;
		RallyRestApi restApi = new RallyRestApi(new URI(System.getProperty("rally.server", "https://rally1.rallydev.com")),args[0],args[1]);
		Scanner scan = new Scanner(System.in);
		
		try 
		{

			String project_ref = ChkProject(restApi);

			QueryRequest releaseQuery = new QueryRequest("release");
			releaseQuery.setQueryFilter(new QueryFilter("project","=",project_ref));

			// This release list is reused below to validate the typed name, so the entry must
			// equal one of these names exactly, case included.
			QueryResponse resp = restApi.query(releaseQuery);

			if (resp.wasSuccessful())
			{
				System.out.println("\nHere is the list of all release names in this project...");
				

				for (JsonElement result : resp.getResults())
				{
					JsonObject temp = result.getAsJsonObject();
					System.out.println(temp.get("Name").getAsString());
				}
			}

			
			String releasename =null;
			boolean releasefound = false;
			
			while (!releasefound)
			{
				
				System.out.println("\nPlease enter the 'release' name: ");
				releasename = scan.nextLine();

				for (JsonElement result : resp.getResults())
				{
					JsonObject temp = result.getAsJsonObject();
					if (temp.get("Name").getAsString().equals(releasename))
					{
						releasefound = true;
					}
				}  
			
				if ( !releasefound)
				{
					System.out.println("Sorry...'release' not found. Please enter the 'release' again: ");
				}
				
			}

			
			QueryRequest testsetlist = new QueryRequest("TestSet");
			// Lists test sets by release name only as a prompt. The name typed next is not checked
			// against this list and may name a new set.
			testsetlist.setQueryFilter(new QueryFilter("Release.Name", "=", releasename));
			
			QueryResponse resp_testsetlist = restApi.query(testsetlist); 
			System.out.println("\nHere is the list of all testsets under " + releasename + " release:\n-------------------------------------------------\n");
			Thread.sleep(2000);

			for(int i = 0; i < resp_testsetlist.getResults().size(); i++) 
			{
				System.out.println(resp_testsetlist.getResults().get(i).getAsJsonObject().get("Name").getAsString());
			}
					
			System.out.print("\nPlease enter the 'testset' name: ");
			String testsetname = scan.nextLine();

			Thread.sleep(1000);
			

			
			System.out.println("\nLet me verify that the release name is: " + releasename);
			System.out.println("And the testset name is: " + testsetname);
			System.out.println("\nDo you want to continue? (y/n)");

			// Only an answer of n, in any case, stops the run; any other token continues. next()
			// reads a single token, unlike the nextLine calls above.
			String contd = scan.next();
			
			if ((contd.trim().toLowerCase()).equals("n"))
			{
				System.out.println("Goodbye...");
				System.exit(1);
			}
			
			// The test set must exist before the release can be attached to it on the next line.
			String testset_ref = createTestSet(restApi, testsetname);
			
			addReleasetoTestSet(restApi,releasename, testset_ref, project_ref);
			
			JsonArray testcases = new JsonArray(); 
			ArrayList<String> testres_refs = new ArrayList<String>();

			CsvReader myfile = new CsvReader(args[2]);
			
			// count the results so they can later be compared with the number of test cases read
			int num_of_testcases = 0;
			
			// This first pass only counts records, and the file is reopened afterwards so that the
			// second pass starts again from the first record.
			while (myfile.readRecord())
				num_of_testcases++;
			
			num_of_testcases--; // the first row is the header, not a result
			
			myfile.close();
			myfile = new CsvReader(args[2]);

			int i = 0;
			
			while(myfile.readRecord()) 
			{
				
				// Row 0 is the header handled in the else branch. It must come first because
				// build_num is read from it and passed to every later row.
				if (i > 0)
				{
		
					String [] myargs = myfile.getValues();
										
					// Result rows use columns 0 to 4: name, verdict, folder path, Type and Method.
					// A shorter row throws here and ends main through its finally block.
					String tstname = myargs[0];
					String verdict = myargs[1];
					String type = myargs[3];
					String method = myargs[4];
					String [] folderNames = getFolderName(myargs[2]);
				
	
					System.out.println("testname is: " + tstname);
					System.out.println("verdict is: " + verdict);
					System.out.println("Build is: " + build_num);
				
					String testres_ref = createTestCaseResults (restApi, tstname, verdict, build_num, folderNames, type, method, project_ref, testset_ref, testcases);
									
					testres_refs.add(testres_ref);

					
					System.out.println("----------------------------------------------");
					
				} // end if
				
				else 	// the first row holds the build number for the test run
				{
					
					String [] myargs = myfile.getValues();
					// Column 5 of the header row holds the build number, so a header with fewer
					// than six values throws here.
					build_num = myargs[5];
				}

				i++;
				
			} // end while
			myfile.close();
			
			System.out.println("//////////////////////////////\nTotal number of results in the csv file: " + num_of_testcases);

			// Each row that got a result adds one entry, so equal counts mean every row succeeded:
			// a header plus three results gives 4 records, a count of 3, and needs 3 entries. An
			// empty file (count -1) and a header-only file (size 0) both exit here.
			if (testcases.size() == num_of_testcases && testcases.size() > 0)
			{
				System.out.println("The program read all results from the csv file. We'll add these results to the testset now...\n/////////////////////////////");	
				testcases_to_testset (restApi, testcases,testset_ref);
			}
			else
			{
				System.out.println("The program did not read all results from the csv file. Something is wrong... \nProgram would exit now...");
				System.exit(1);
			}


			// Runs only after the test set's TestCases were replaced, and links each new result to
			// that set.
			testresult_to_testset(restApi,testres_refs,testset_ref);
			

		} finally {
			// The System.exit calls inside the try end the JVM without running this block, so DONE
			// is printed and the client closed only on a normal finish or a thrown exception.
			System.out.println("\nDONE.");
			restApi.close();
		}
	}
}
