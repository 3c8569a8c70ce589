import com.csvreader.CsvReader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rallydev.rest.RallyRestApi;
import com.rallydev.rest.request.CreateRequest;
import com.rallydev.rest.request.QueryRequest;
import com.rallydev.rest.request.UpdateRequest;
import com.rallydev.rest.response.CreateResponse;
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

/**
 * This is a script to export automated testcases from eclipse (csv file)
 *  to Rally.  Rally resource names are all hardcoded, if the script were
 *  to be used on other elements within Rally, then it will need to be
 *  edited as need be. that includes, Project, Parent Folder, user creds,
 *  workspace, etc.
 * 
 * @param csv file to be imported
 */
public class ExportTCtoRally_adk {

	/**
	 * This function will create a parent Folder in Rally
	 * @param Rally server
	 * @param parent Folder name
	 * @param resource reference for Project
	 * @return
	 * @throws IOException
	 */
    public static String createTestFolder(RallyRestApi rally, String name, String projectid) throws IOException{
        //Create parent test folder in Rally
        JsonObject tf = new JsonObject();
        tf.addProperty("Name", name);
        tf.addProperty("Project", projectid);
        CreateRequest createRequest = new CreateRequest("testfolder", tf);
        CreateResponse createResponse = rally.create(createRequest);

        
        if (createResponse.wasSuccessful())
        	System.out.println("ParentFolder Created.");
        else {
        	System.out.println("Error occurred creating Test Folder: " + String.join(" ", createResponse.getErrors()));
        	System.exit(1);
        }
        //store the reference for parent test folder that was just created
        String ref_tf = Ref.getRelativeRef(createResponse.getObject().get("_ref").getAsString());
        
        return ref_tf;
    }
    
	/**
	 * This function will create a subfolder inside a parentfolder
	 * @param Rally server
	 * @param subfolder name
	 * @param resource reference for Project
	 * @param resource reference for parentfolder
	 * @return
	 * @throws IOException
	 */
    public static String createSubFolder(RallyRestApi rally, String name, String projectid, String parentID) throws IOException{
        //Create Sub test folder in Rally
        JsonObject tf = new JsonObject();
        tf.addProperty("Name", name);
        tf.addProperty("Parent", parentID);
        tf.addProperty("Project", projectid);
        CreateRequest createRequest = new CreateRequest("testfolder", tf);
        CreateResponse createResponse = rally.create(createRequest);
        
        if (createResponse.wasSuccessful())
        	System.out.println("Subfolder created.");
        else {
        	System.out.println("Error occurred creating Test Folder: " + String.join(" ", createResponse.getErrors()));
        	System.exit(1);
        }
        //store the reference for the subfolder that was just created
        String ref_tf = Ref.getRelativeRef(createResponse.getObject().get("_ref").getAsString());
        
        return ref_tf;
    }
    
	/**
	 * This function will create a tag in Rally
	 * @param Rally server
	 * @param Tag name
	 * @param resource reference for Project
	 * @throws IOException
	 */
    public static void createTag(RallyRestApi rally, String name, String projref) throws IOException{
        //create the tag
        JsonObject mytag = new JsonObject();
        mytag.addProperty("Name", name);
        mytag.addProperty("Project", projref);
        mytag.addProperty("Workspace", "https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");
        CreateRequest mytagc = new CreateRequest("Tag", mytag);
        CreateResponse mytagcc = rally.create(mytagc);
        if  (mytagcc.wasSuccessful())
        	System.out.println("Tag successfully created.");
        else {
        	// every testcase gets this tag attached, so the import can't go on without it
        	System.out.println("Error occurred creating Tag: " + String.join(" ", mytagcc.getErrors()));
        	System.exit(1);
        }
        // The returned reference is discarded.
        Ref.getRelativeRef(mytagcc.getObject().get("_ref").getAsString());

    }
    
    /**
     * Check to see if the tag for the testcase exists in Rally. if it doesn't
     * then call the function to create the tag for the testcase
     * @param rally
     * @param tagname
     * @param projref
     * @throws IOException
     */
    public static void ChkTag(RallyRestApi rally, String tagname, String projref) throws IOException{
    	boolean tagfound = false;
    	
        //check if tag exists - we only have 1 tag/testcase
        QueryRequest alltags = new QueryRequest("Tag");
        alltags.setWorkspace("https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");
        alltags.setQueryFilter(new QueryFilter("Name","=",tagname));
        QueryResponse resp = rally.query(alltags);
    	// Any match counts as found. Zero matches or a failed query lead to creating a tag.
    	if (resp.wasSuccessful() && resp.getResults().size() >= 1){
            System.out.println("Tag found...");
            tagfound = true;
    	}
    	if (!tagfound){
            System.out.println("Tag for this testcase is missing.." +
            		"creating now...");
            createTag(rally, tagname, projref);
    	}
    	return;
    	
    }
    
	/**
	 * This function will create a testcase in Rally
	 * @param Rally server
	 * @param Testcase name
	 * @param Testcase Method
	 * @param Testcase type
	 * @param Testcase description
	 * @param Testcase Tags, which is tag name
	 * @param resource reference for Project
	 * @param resource reference for parentfolder
	 * @return
	 * @throws IOException
	 */
    public static String createTestCase(RallyRestApi rally, String name, String method, String type, 
    		String description, 
    		String tagx, 
    		String projref, 
    		String testfolderID) throws IOException{

    
        //create the Testcase in Rally, except the tag
        JsonObject newTest = new JsonObject();
        newTest.addProperty("Name", name);
        newTest.addProperty("Method", method);
        newTest.addProperty("Type", type);
        newTest.addProperty("Description", description);
        newTest.addProperty("TestFolder", testfolderID);
        newTest.addProperty("Project", projref);
        CreateRequest createRequest = new CreateRequest("testcase", newTest);
        
        
    
        //get response back from Rally and if it was successful, then 
        // query the tag
        CreateResponse createResponse = rally.create(createRequest);
        // A failed create prints its errors and returns null.
        String ref_testcase = null;
        QueryResponse resp;
        boolean tagfound = false;
        
        
        
        if (createResponse.wasSuccessful()){
        	ref_testcase = Ref.getRelativeRef(createResponse.getObject().get("_ref").getAsString());
        	System.out.println("testcase created.");
	        QueryRequest alltags = new QueryRequest("Tag");
	        alltags.setWorkspace("https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");
	        alltags.setQueryFilter(new QueryFilter("Name","=",tagx));
	        resp = rally.query(alltags);
	

	        
	        if (resp.wasSuccessful() && resp.getResults().size() == 1){
	            System.out.println("query for tag for this testcase was successful.");
	            tagfound = true;
	        }
	        if (!tagfound){
	            System.out.println("The tag wasn't found for this testcase. something weird is going on...");
	        }
	        //store the tag reference for this tagname in order to 
	        //update the testcase with the tag name
	        JsonArray tags = new JsonArray();
	        // This takes the first query result. If no tag came back, this throws even though the
	        // message above only warns. ChkTag is expected to have created the tag before this
	        // method is called.
	        tags.add(resp.getResults().get(0));
	        

	        System.out.println("Updating testcase tags...");
	        JsonObject updatedtesttag = new JsonObject();
	        // The Tags array holds the single tag found, so the update replaces the test case's
	        // tags with just that one.
	        updatedtesttag.add("Tags", tags);

	        //now update Rally testcase with the correct tag reference
	        UpdateRequest updatetag = new UpdateRequest(ref_testcase,updatedtesttag);
	        UpdateResponse updatetagresp = rally.update(updatetag);
	        if (updatetagresp.wasSuccessful())
	        	System.out.println("Tag succeccfully added to the test case");
        } else
        	System.out.println("Error occurred creating Test Case: " + String.join(" ", createResponse.getErrors()));
	        // The testcase reference is returned whether or not the tag update succeeded.
	        return ref_testcase;

    }
        

	/**
	 * This function will get the folder names from the path
	 * given in the csv file
	 * @param path directly from the csv file
	 * @return 2-element array. [0] is the parentfolder and [1] is the subfolder
	 */
	public static String[] getFolderName (String path){
		String[] foldername = new String[2];
		// The path is split on a double slash, not a single one. The last two pieces are the
		// parent folder and the subfolder. For example "a//Suite//Login" gives {"Suite", "Login"}.
		// A path with no "//" gives one piece, and reading index length-2 then throws
		// ArrayIndexOutOfBoundsException.
		String[] arrstring = path.split("//");
		foldername[0] = arrstring[arrstring.length-2];
		foldername[1] = arrstring[arrstring.length-1];
		return (foldername);
	}
	
	/**
	 * This function will get the DateTime in a specific format
	 * 
	 * @return datetime string
	 */
	public static String getDateTime (){
		Date date = new Date();
		// The format is local time with no zone offset.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return (sdf.format(date));
		
	}
	
	/**
	 * This function encodes the password into base64, and it's 
	 * usually only called when your original password has changed
	 */
	public static void pwd_encrypt() throws IOException{
		Properties props = new Properties();
		InputStream input = null;
		File propertiesFile = new File("rally.properties");
		input = new FileInputStream(propertiesFile);
		props.load(input);
		input.close();
		
		String password = props.getProperty("user.password");
		
		// Base64.encodeObject serialises the String object before encoding, so main must read it
		// back with decodeToObject and a cast, not a plain Base64 string decode. Running this
		// twice encodes an already encoded value.
		String newpw = Base64.encodeObject(password);
		
		props.setProperty("user.password", newpw);
		OutputStream output = new FileOutputStream(propertiesFile);
		// This overwrites rally.properties in place. Other keys loaded above are written back
		// along with the new password.
		props.store(output, "Rally login details");
		output.close();
	}
	
	
	
	
    
	/**
	 * main function - this program will export tests into Rally and validate 
	 * what exists in Rally and what doesn't.
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 * @throws InterruptedException 
	 * 
	 * 
	 */ 
    public static void main(String[] args) throws URISyntaxException, IOException, InterruptedException, ClassNotFoundException {
    	    	
        // These should be stored as parameters
        final String servername = System.getProperty("rally.server", "https://rally1.rallydev.com");
        String proj_ref = null;
        
        //get the password from properties file
        Properties props = new Properties();
		InputStream input = null;
		File propertiesFile = new File("rally.properties");
		input = new FileInputStream(propertiesFile);
		props.load(input);
		input.close();
		
		String encodedPassword = props.getProperty("user.password");
		// The property must hold the output of pwd_encrypt. A plain-text password will not decode
		// here.
		String password = (String) Base64.decodeToObject(encodedPassword);
	
        RallyRestApi restApi = new RallyRestApi(new URI(servername), 
        		"sync-user@example.com",password);
        try {
	        //get the resource reference that we want to select this into
        	//whether its a sanity project,regression, newly created project - static between runs
	        QueryRequest projectQuery = new QueryRequest("Project");
	        projectQuery.setFetch(new Fetch("Name"));
	        projectQuery.setQueryFilter(new QueryFilter("Name","=","ADK - Advanced Dialog Kit"));
	        projectQuery.setWorkspace("https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");
	        QueryResponse projectResponse = restApi.query(projectQuery);
	        // An empty result throws IndexOutOfBoundsException, and the program exits with status
	        // 1. Only the first matching project is used.
	        proj_ref = projectResponse.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
	        System.out.println("Project found.");
        }catch (IndexOutOfBoundsException e){
        	System.out.println("Project Not Found.");
        	System.exit(1);
        }

        
        //open the csv file to determine number of test cases to be imported
        CsvReader read = new CsvReader(args[0]);
        int num_of_testcases=0;
        // This first pass only counts records, for the progress message. The count minus one
        // leaves out the header row.
        while (read.readRecord()){
        	num_of_testcases+=1;
        }
        num_of_testcases-=1;
        read.close();
        
        //open the csv file to import the testcases into Rally
        read = new CsvReader(args[0]);
        
        String[] myarg;
        int i = 0;
        while (read.readRecord()){
        	//don't process the first line
        	if (i>0){
        		myarg = read.getValues();
        		
		        // Column layout: 0 name, 2 package, 3 class, 4 tag, 5 folder path, 6 type, 7
		        // method. Column 1 is not used. A row with fewer than 8 columns throws.
		        String testname = myarg[0];          //TestCase name
		        String packagename = myarg[2];       //Package
		        String classname = myarg[3];         //Class      
		        String tagname = myarg[4];           //tag name
		        String description = packagename+" "+classname;

		        String[] folderNames = getFolderName (myarg[5]);//Resource
		        String foldername = folderNames[0];
		        String subfoldername = folderNames[1];
		        String type = myarg[6];
		        String method = myarg[7];
		        
		        
		        
		        System.out.println ("\nTestcase #: "+i+" out of "+num_of_testcases+" testcases.");
		        //check tag
		        ChkTag(restApi, tagname, proj_ref);
		        
		       
		        
		        //query folder/subfolder/projref might have 2+ testcases
		        //but make sure all required parameters given, in order to be successful
		        String parent_ref = null;
		        String subf_ref = null;
		        String testcase_ref = null;
		        try{
			        QueryRequest parent1 = new QueryRequest("TestFolder");
					parent1.setFetch(new Fetch("Name", "Project"));
					parent1.setWorkspace("https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");
					// The lower-case "name" field and the "null" string for Parent are passed to
					// Rally as written; only a folder whose Parent is empty counts as the
					// top-level parent, so a same-named subfolder elsewhere is not picked up.
					parent1.setQueryFilter(new QueryFilter("name","=",foldername).
							and(new QueryFilter("Project", "=", proj_ref)).
							and(new QueryFilter("Parent","=","null")));
					QueryResponse parent2 = restApi.query(parent1);
					// An empty result throws IndexOutOfBoundsException, and the catch below treats
					// that as "folder missing" and creates it. If several folders match, the first
					// one returned is used.
					parent_ref = parent2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
					System.out.println("Parent folder: "+foldername+" already exists.");
		        } catch (IndexOutOfBoundsException e){
		        	System.out.println("Parent folder: "+foldername+" does not exist.\n"+
		        						"Creating one now...");
		        	parent_ref = createTestFolder(restApi, foldername, proj_ref);
		        }

		        
		
		        
		        try{
		        	QueryRequest subf1 = new QueryRequest("TestFolder");
					subf1.setFetch(new Fetch("Name", "Parent","Project"));
					subf1.setWorkspace("https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");
					// Filtering on parent_ref as well as the name keeps a subfolder name reused
					// under another parent from matching. parent_ref must already be set, by the
					// query or by creation, before this runs.
					subf1.setQueryFilter(new QueryFilter("name","=",subfoldername).
							and(new QueryFilter("Parent", "=", parent_ref)).
							and(new QueryFilter("Project", "=", proj_ref)));
					QueryResponse subf2 = restApi.query(subf1);
					subf_ref = subf2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
					System.out.println("Subfolder: "+subfoldername+" already exists.");
		        } catch (IndexOutOfBoundsException e){
		        	System.out.println("Subfolder: "+subfoldername+" does not exist.\n"+
	        						"Creating one now...");
		        	subf_ref = createSubFolder (restApi, subfoldername, proj_ref, parent_ref);
		        }
		        
		        try{
		        	QueryRequest testcase1 = new QueryRequest("TestCase");
		        	testcase1.setFetch(new Fetch("Name", "TestFolder"));
		        	testcase1.setWorkspace("https://rally1.rallydev.com/slm/webservice/1.42/workspace/478547382.js");
		        	// A test case counts as existing only inside this subfolder. The same name in
		        	// another folder gets a new test case.
		        	testcase1.setQueryFilter(new QueryFilter("name","=",testname).
		        			and(new QueryFilter("TestFolder", "=", subf_ref)));
		        	QueryResponse testcase2 = restApi.query(testcase1);
		        	// An empty result jumps to the catch, which creates the test case. Existing
		        	// test cases are left unchanged, so rerunning the same csv adds no duplicates.
		        	testcase_ref = testcase2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
		        	System.out.println("TestCase: "+testname+" already exists.");
		        }catch (IndexOutOfBoundsException e){
		        	System.out.println("Testcase: "+testname+" does not exist."+
		        	                   "\nCreating one now...");
		        	createTestCase(restApi, testname, method, type, description, tagname, proj_ref, subf_ref);
		        }
        	}
        	i+=1;
        }
        read.close();

        System.out.println("\nDONE.");
        
        // Close
        restApi.close();
        
    }
}
