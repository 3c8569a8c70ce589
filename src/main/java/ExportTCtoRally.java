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
import java.util.Scanner;

public class ExportTCtoRally {
  
  /*
   * This function creates a test folder and returns the ref variable of it.
   * Because test folders don't need a parent folder to exist, the parent argument is not required.
   * The returning string is used as a parent for creating a testcase or a subfolder
   */
   
  public static String createTestFolder(RallyRestApi r, String name, String projectid) throws IOException{
    JsonObject tf = new JsonObject();
    tf.addProperty("Name", name);
    tf.addProperty("Project", projectid);
    CreateRequest c2 = new CreateRequest("testfolder", tf);
    CreateResponse creating2 = r.create(c2);
    if(creating2.wasSuccessful()){
      System.out.println("ParentFolder: "+name+" Created.");
    } else {
      System.out.println("Error occurred creating Test Folder: " + String.join(" ", creating2.getErrors()));
      System.exit(1);
    }
    String ref_tf = Ref.getRelativeRef(creating2.getObject().get("_ref").getAsString());
    return ref_tf;
  }
  
  /*
   * This function creates a new subfolder under a parent folder
   * The required arguments are tests folder name, project ref, and parent folder's ref
   */
   
  
  public static String createSubFolder (RallyRestApi r, String name, String projectid, String parentID) throws IOException{
    JsonObject tf = new JsonObject();
    tf.addProperty("Name", name);
    tf.addProperty("Parent", parentID);
    tf.addProperty("Project", projectid);
    CreateRequest c2 = new CreateRequest("testfolder", tf);
    CreateResponse creating2 = r.create(c2);
    if(creating2.wasSuccessful()){
      System.out.println("Subfolder: "+name+" created.");
    } else {
      System.out.println("Error occurred creating Test Folder: " + String.join(" ", creating2.getErrors()));
      System.exit(1);
    }
    String ref_tf = Ref.getRelativeRef(creating2.getObject().get("_ref").getAsString());
    return ref_tf;
  }
  
  /*
   * The function creates a Tag; on a failed creation it reports the problem and exits
   */
   
  public static void createTag(RallyRestApi r, String name) throws IOException{
    try{   
      JsonObject mytag = new JsonObject();
      mytag.addProperty("Name", name);
      CreateRequest mytagc = new CreateRequest("Tag", mytag);
      CreateResponse mytagcc = r.create(mytagc);
      // A failed create is expected to surface as a NullPointerException here, which the catch
      // turns into a message and an exit.
      Ref.getRelativeRef(mytagcc.getObject().get("_ref").getAsString());
      if(mytagcc.wasSuccessful()){
        System.out.println("Tag created.");
      }
    }   
    catch (NullPointerException n){
     System.out.println("\n---------------------------------------\n");
     n.printStackTrace();
     System.out.println("PROBLEM WITH TAGS!\nPlease make sure the tag only contains string data type (The string data type can contain characters, line feeds, carriage returns, and tab characters.)");
     System.out.println("Also, the size of the tag should not exceed 32.");
      System.out.println("Please make these changes and try running the program again.\nThe program would exit now...");
      System.exit(1);
    }
    
  }
  /*
   * Check if the tag from CSV exists among the saved Tags
   * if it is not, it calls another function to create the tag
   */
  public static void ChkTag (RallyRestApi r, String tagname) throws IOException{
    boolean tagfound = false;
    QueryRequest alltags = new QueryRequest("Tag");
    alltags.setQueryFilter(new QueryFilter ("Name", "=", tagname));
    QueryResponse resp = r.query(alltags);
    // Any match counts as found; only zero matches lead to a create attempt.
    if (resp.wasSuccessful() && resp.getResults().size() >= 1){
      System.out.println("Tag found...");
      tagfound = true;
    }
    if (tagfound == false){
      System.out.println("Tag for this testcase is missing..creating now...");
      createTag(r, tagname);
    }
  }
  
  public static String createTestCase (RallyRestApi r, String name, String description, String tagx, String projref, String testfolderID, String val_input, String val_exp_result, String type, String method) throws IOException{
    JsonObject newTest = new JsonObject();
    newTest.addProperty("Name", name);
    newTest.addProperty("Description", description);
    newTest.addProperty("TestFolder", testfolderID);
    newTest.addProperty("Project", projref);
    newTest.addProperty("ValidationInput", val_input);
    newTest.addProperty("ValidationExpectedResult", val_exp_result);
    newTest.addProperty("Type", type);
    newTest.addProperty("Method", method);
    CreateRequest c1 = new CreateRequest("testcase", newTest);
    CreateResponse creating1 = r.create(c1);
    // The tag update below uses this relative ref; a failed create returns null.
    String ref_testcase = null;
   
    if(creating1.wasSuccessful()){
     ref_testcase = Ref.getRelativeRef(creating1.getObject().get("_ref").getAsString());
     System.out.println("testcase created.");
      // An empty tag string skips tagging, matching the check in main that only calls ChkTag for
      // non-empty tags.
      if (tagx.isEmpty() == false){
       boolean tagfound = false;
      QueryRequest alltags = new QueryRequest("Tag");
      alltags.setQueryFilter(new QueryFilter ("Name", "=", tagx));
      QueryResponse resp = r.query(alltags);
      if (resp.wasSuccessful() && resp.getResults().size() == 1){
       System.out.println("query for tag for this testcase was successful.");
       tagfound = true;
      }
      if (tagfound == false){
       System.out.println("The tag wasn't found for this testcase. something weird is going on...");
      }
      JsonArray tags = new JsonArray();
      // get(0) assumes the tag query returned a result; if the tag is still missing, this throws
      // even though the message above was printed.
      tags.add(resp.getResults().get(0));
      System.out.println("Updating testcase tags...");
      JsonObject updatedtesttag = new JsonObject();
      updatedtesttag.add("Tags", tags);
      // This replaces the testcase's Tags with a single tag, the one named in the CSV row.
      UpdateRequest updatetag = new UpdateRequest(ref_testcase, updatedtesttag);
      UpdateResponse updatetagresp = r.update(updatetag);
      if (updatetagresp.wasSuccessful()){
       System.out.println("Tag succeccfully added to the test case"); 
      }
     
    }
    else{
     System.out.println("Tag for this testcase is Null...\nSkipping Tag...");
    } 
    } else {
     System.out.println("Error occurred creating Test Case: " + String.join(" ", creating1.getErrors()));
    }
    
    return ref_testcase;
    
    
  }
   
   /* Splits a folder path on "//",
   * e.g. s = Parent1//Child1//GrandChild1
   * gives {"Parent1","Child1", "GrandChild1"}
   */
   
   
  public static String [] getFolderNames (String s) {
    // The split is on a literal double slash, so a single "/" stays part of a folder name. A path
    // without "//" gives a one-element array.
    String [] t = s.split("//");
  return t;
  }
  
  /* Returns current time in yyyy-MM-dd'T'HH:mm:ss format */
  
  public static String getDateTime() {
    Date date1 = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    return sdf.format(date1);
  }
  
  /* Base64-encodes the password in the properties file 
   * rally.properties
   */
  
  public static void pwd_encrypt() throws IOException {
    Properties props = new Properties();
    InputStream inp = null;
    File f = new File("rally.properties");	
    inp = new FileInputStream (f);
    props.load(inp);
    inp.close();
    String s = props.getProperty("user.password");
    // The stored value is the Base64 form of the serialized string, so the password is only
    // encoded. Running this twice encodes the encoded value again.
    String newpw = Base64.encodeObject(s);
    props.setProperty("user.password", newpw);
    OutputStream out = new FileOutputStream(f);
    // The file is rewritten in place, which drops the original comments and key order.
    props.store(out, "Rally login details");
    out.close();
  }
  
  /* Main function
   * Expects the user's creds (args[0], args[1]) and a csv file with the data (args[2])
   */
  
  @SuppressWarnings("unused")
  public static void main(String[] args) throws URISyntaxException, IOException,InterruptedException, ClassNotFoundException {
    String proj_ref = null;
    Scanner scan = new Scanner(System.in);
    
    System.out.println("Welcome!\n-------------\nThis is a Rally application to import testcases into Rally.\n");
    RallyRestApi restApi = new RallyRestApi(new URI(System.getProperty("rally.server", "https://rally1.rallydev.com")), args[0], args[1]);
    //Workspace reference
    String workspace_ref = "https://rally1.rallydev.com/slm/webservice/v2.0/workspace/11012665496";
   
    /* The project list is fetched*/
    QueryRequest projlist = new QueryRequest("Project");
    projlist.setFetch(new Fetch("Name"));
    projlist.setWorkspace(workspace_ref);
    QueryResponse resp_projlist = restApi.query(projlist);
    
    /*
     *This loop is used to display the list of available projects
     */
    System.out.println("\nHere is the list of all projects in your Northwind Workspace:\n-------------------------------------------------\n");
    Thread.sleep(2000);
    // Loops over the fetched page of results, which may hold fewer than the total result count.
    for (int i = 0; i < resp_projlist.getResults().size(); i++){
      System.out.println(resp_projlist.getResults().get(i).getAsJsonObject().get("Name").getAsString());
    }
    /*
     * The user is asked to enter the project name
     */
    System.out.println("---------------------------------------------------\nPlease enter the name of your project you want to select: ");
    String myProject = scan.nextLine();
    
    /* This query checks if the project exists
     * If exists, it pulls the reference of the project. if it doesn't exist, error is displayed and program exits
     *If the project exists, its reference string is stored in a variable named proj_ref
     */
    try{
      QueryRequest proj1 = new QueryRequest("Project");
      proj1.setFetch(new Fetch("Name"));
      proj1.setQueryFilter(new QueryFilter ("Name", "=", myProject));
      QueryResponse proj2 = restApi.query(proj1);
      // Only the first match is used; an empty result throws IndexOutOfBoundsException, which is
      // caught below as "project not found".
      proj_ref = proj2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
      System.out.println("Project found.");
    }
    catch (IndexOutOfBoundsException e){
      System.out.println("Project Not Found.");
      System.exit(1);
    }
    
    /* CsvReader is used to read the csv file */
    CsvReader read = new CsvReader(args[2]);
    
    /*This loop is to count the total number of testcases (header row excluded) */
    int num_of_testcases = 0;
    // This first pass only counts records so progress can be shown as "i out of n".
    while(read.readRecord() != false){
      num_of_testcases ++;
    }
    // One is subtracted for the header row, which the main loop also skips with i > 0.
    num_of_testcases--;
    read.close();
    
    /*
     * Looping through to add the testcases
     */
    read = new CsvReader(args[2]);
    String [] myarg;
    int i = 0;
    while (read.readRecord() != false){
     
      // Row 0 is the header. Rows whose first column is not "testcase" (any case) are counted but
      // ignored.
      if (i>0){
        System.out.println("Testcase# "+i+" out of "+num_of_testcases);
       myarg = read.getValues();
       String typeOfObject = myarg[0];
      
       String testname=null;
      
      //Testcase object
      if (typeOfObject.toLowerCase().equals("testcase")){
        /* testname (required)
         * description
         * test folder (name and structure)
         * type
         * method
         * tag name
         * validation input
         * expected result
         */
        
       testname = myarg[1];
       // Each testcase row must have at least nine columns; a shorter row throws
       // ArrayIndexOutOfBoundsException.
       String description = myarg[2];
       String [] folderNames = getFolderNames(myarg[3]);
       String type = myarg[4];
       String method = myarg[5];
       String tagname = myarg[6];
       String validation_input = myarg[7];
       String validation_expected_result = myarg[8];
        
        /*
         * This if statement determines if the required field (testname) is left empty
         */
       
        if (testname.isEmpty()){
          System.out.println("An essential object (testname) has been left empty..."+"\nPlease review the csv file.");
          Thread.sleep(1000);
          System.out.println("Program would exit now...");
          Thread.sleep(1000);
          System.exit(1);
       }
        /* Tags longer than 32 characters are truncated */
       if(tagname.length()>32){
        // For example, a 40-character tag keeps characters 0 to 31. The same truncated name is
        // used later in createTestCase, so the query there matches the tag created here.
        tagname = tagname.substring(0, 32);
        System.out.println("The Tag cannot be greater than 32 characters.\nOnly first 32 characters will be saved.");
      }
       
       if(tagname.isEmpty() == false){
        // The tag must exist before createTestCase runs, because that method looks it up by name
        // in order to attach it.
        ChkTag(restApi, tagname);
       }
       String tst_folder_ref = null;
       String testcase_ref = null;
        
        
        /* The folder path is split into its folders (see getFolderNames).
       * Below, these folders are created if they don't exist.
       * In case of existance, their ref variable (named as tst_folder_ref) can be used to create the object.
       */
        
        for (int j=0; j<folderNames.length; j++){
          if (j == 0){
            try{
              QueryRequest parent1 = new QueryRequest("TestFolder");
              parent1.setFetch(new Fetch("Name", "Project"));
              // The "Parent = null" clause limits the match to top-level folders, so a subfolder
              // with the same name is not taken as the root of the path.
              parent1.setQueryFilter(new QueryFilter ("name", "=", folderNames[j]).and(new QueryFilter ("Project", "=", proj_ref)).and(new QueryFilter ("Parent", "=", "null")));
              QueryResponse parent2= restApi.query(parent1);
              // An empty result throws IndexOutOfBoundsException, and the catch creates the
              // top-level folder, so the query doubles as an existence check.
              tst_folder_ref = parent2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
              System.out.println("Parent folder: "+folderNames[j]+" exists.");
            }
            catch (IndexOutOfBoundsException e){
              tst_folder_ref =createTestFolder(restApi, folderNames[j], proj_ref);
            }
          } else {
            try{
              QueryRequest subf1 = new QueryRequest("TestFolder");
              subf1.setFetch(new Fetch("Name", "Parent", "Project"));
              // Filtering on Parent means a name repeated under different parents resolves to the
              // right branch of the path.
              subf1.setQueryFilter(new QueryFilter ("name", "=", folderNames[j]).and(new QueryFilter ("Parent", "=", tst_folder_ref)).and(new QueryFilter ("Project", "=", proj_ref)));
              QueryResponse subf2 = restApi.query(subf1);
              // tst_folder_ref always holds the folder found or created at level j-1, so each
              // level is searched only under its own parent.
              tst_folder_ref = subf2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
              System.out.println("Subfolder: "+folderNames[j]+" exists.");
            }
            catch (IndexOutOfBoundsException e){
              // On a miss the new subfolder goes under the previous level's ref, and its ref then
              // becomes the parent for the next level.
              tst_folder_ref= createSubFolder(restApi, folderNames[j], proj_ref, tst_folder_ref);
              
            }
          }
          // Adds a pause between folder levels so requests to the service are spaced out.
          Thread.sleep(500);
        }
        
        /*
         * After the testfolder or subfolder is sorted, it is now time to find/create the testcase
         */
        
         try{
          QueryRequest testcase1 = new QueryRequest("TestCase");
          testcase1.setFetch(new Fetch("Name", "TestFolder"));
          testcase1.setQueryFilter(new QueryFilter ("name", "=", testname).and((new QueryFilter("TestFolder", "=", tst_folder_ref ))).and(new QueryFilter ("Project", "=", proj_ref)));
          QueryResponse testcase2 = restApi.query(testcase1);
          // When the testcase already exists in this folder and project, it is left unchanged; no
          // update is sent.
          testcase_ref = testcase2.getResults().get(0).getAsJsonObject().get("_ref").getAsString();
          System.out.println("TestCase: "+ testname +" exists.");
          }
        catch (IndexOutOfBoundsException e){
          // A testcase is created only when the query above found no match, so rerunning the same
          // CSV does not duplicate testcases in the same folder.
          createTestCase(restApi, testname, description, tagname, proj_ref, tst_folder_ref, validation_input, validation_expected_result, type, method);
          }
      }
      }
     // i counts every record, including the header, so the progress number equals the data row's
     // position.
     i++;
    }
    read.close();
     
       
    System.out.println("\nDONE.");
    
    restApi.close();
    
  }
   
}
