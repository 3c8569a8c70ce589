/*
 * Imports test cases from a CSV file, whose path is the first argument, into one fixed Rally
 * project, creating folders, tags and test cases as needed. main looks up the project once and
 * stores its ref in the shared static proj_ref, which every helper's request then uses. It then
 * reads the file twice: once to count rows and once to process them. For each data row it makes
 * sure the tag exists and builds a folder path from the work product and column 2. It then finds
 * or creates each folder level and updates the test case found by name in the deepest folder, or
 * creates it there.
 */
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

public class ExportTCtoRally_nce {

	/**
	 * Every object this class creates and most queries are scoped to this workspace ref through a
	 * "Workspace" property or setWorkspace.
	 */
	static String workspace_ref = "https://rally1.rallydev.com/slm/webservice/v2.0/workspace/11012665496.js";
	/**
	 * Stays null until main resolves the project by name, so the helpers must only run after that
	 * lookup.
	 */
	static String proj_ref = null;

	/**
	 * Creates a root folder with no Parent and returns the relative form of its _ref; on failure
	 * it closes the connection and exits, so callers never receive null.
	 */
	private static String createTestFolder(RallyRestApi r, String name) throws IOException {
		// create the test folder
		JsonObject tf = new JsonObject();
		tf.addProperty("Name", name);
		tf.addProperty("Project", proj_ref);
		tf.addProperty("Workspace", workspace_ref);

		CreateRequest c2 = new CreateRequest("testfolder", tf);
		CreateResponse creating2 = r.create(c2);
		if (creating2.wasSuccessful()) {
			System.out.println("ParentFolder: " + name + " Created.");
		} else {
			System.out.println("Error occurred creating Test Folder: "
					+ String.join(" ", creating2.getErrors()));
			r.close();
			System.exit(1);
		}
		String ref_tf = Ref.getRelativeRef(creating2.getObject()
				.get("_ref").getAsString());

		return ref_tf;
	}

	/**
	 * Same as createTestFolder but sets Parent to parentID, which main passes as the ref of the
	 * previous path level, so nesting follows the CSV path.
	 */
	private static String createSubFolder(RallyRestApi r, String name,
			String parentID) throws IOException {
		// create the test folder below the given parent
		JsonObject tf = new JsonObject();
		tf.addProperty("Name", name);
		tf.addProperty("Parent", parentID);
		tf.addProperty("Project", proj_ref);
		tf.addProperty("Workspace", workspace_ref);

		CreateRequest c2 = new CreateRequest("testfolder", tf);
		CreateResponse creating2 = r.create(c2);
		if (creating2.wasSuccessful()) {
			System.out.println("Subfolder: " + name + " created.");
		} else {
			System.out.println("Error occurred creating Test Folder: "
					+ String.join(" ", creating2.getErrors()));
			r.close();
			System.exit(1);
		}
		String ref_tf = Ref.getRelativeRef(creating2.getObject()
				.get("_ref").getAsString());

		return ref_tf;
	}

	/**
	 * Any NullPointerException while building the tag or reading its _ref ends the whole run after
	 * printing guidance on tag content and length.
	 */
	private static void createTag(RallyRestApi r, String name)
			throws IOException {

		try {
			JsonObject mytag = new JsonObject();

			mytag.addProperty("Name", name);
			mytag.addProperty("Project", proj_ref);
			mytag.addProperty("Workspace", workspace_ref);

			CreateRequest mytagc = new CreateRequest("Tag", mytag);
			CreateResponse mytagcc = r.create(mytagc);
			// throws NullPointerException when the tag could not be created
			Ref.getRelativeRef(mytagcc.getObject()
					.get("_ref").getAsString());

			// Reached only when the _ref read above did not throw, so the message follows a
			// response that carried an object.
			if (mytagcc.wasSuccessful()) {
				System.out.println("Tag created.");
			}
		} catch (NullPointerException n) {

			System.out.println("\n---------------------------------------\n");
			n.printStackTrace();
			System.out
			.println("PROBLEM WITH TAGS!\nPlease make sure the tag only contains string data type (The string data type can contain characters, line feeds, carriage returns, and tab characters.)");
			System.out
			.println("Also, the size of the tag should not exceed 32.");
			System.out
			.println("Please make these changes and try running the program again.\nThe program would exit now...");
			r.close();
			System.exit(1);
		}
	}

	/**
	 * A failed query is treated the same as an empty one, so it also leads to a create attempt.
	 */
	private static void ChkTag(RallyRestApi r, String tagname)
			throws IOException {

		boolean tagfound = false;
		QueryRequest alltags = new QueryRequest("Tag");
		alltags.setWorkspace(workspace_ref);
		alltags.setProject(proj_ref);
		alltags.setQueryFilter(new QueryFilter("Name", "=", tagname));
		QueryResponse resp = r.query(alltags);

		// Any tag with this name counts as found; only a missing one is created.
		if ((resp.wasSuccessful()) && (resp.getResults().size() >= 1)) {

			System.out.println("Tag found...");
			tagfound = true;
		}

		if (!tagfound) {

			System.out
			.println("Tag for this testcase is missing..creating now...");
			createTag(r, tagname);
		}
	}

	/**
	 * Resolves the work product ID to a story or defect ref, creates the test case in
	 * testfolderID, then links tagx. Returns the new test case's relative ref, or null when
	 * creation fails; unlike the folder helpers it does not exit on failure.
	 */
	private static String createTestCase(RallyRestApi r, String name,
			String workProduct, String description, String tagx,
			String testfolderID, String type, String method)
					throws IOException {

		String US_DE_Ref = "";

		// Matching is by substring, so an ID containing both "US" and "DE" runs both lookups and a
		// found defect overwrites the story ref.
		if (workProduct.contains("US")) {

			QueryRequest t1 = new QueryRequest("HierarchicalRequirement");
			t1.setFetch(new Fetch("FormattedID", "Project"));
			t1.setProject(proj_ref);
			t1.setWorkspace(workspace_ref);
			t1.setQueryFilter(new QueryFilter("FormattedID", "=", workProduct)
			.and(new QueryFilter("Project", "=", proj_ref)));

			QueryResponse t2 = r.query(t1);
			if (t2.getResults().size() > 0) {

				US_DE_Ref = t2.getResults().get(0).getAsJsonObject().get("_ref")
						.getAsString();
			} else {

				System.out.println("WARNING: Unable to find User Story:"
						+ workProduct + " in Rally");
			}
		}

		if (workProduct.contains("DE")) {
			// Unlike the story query, this request sets no workspace or project and relies on the
			// Project filter alone.
			QueryRequest d1 = new QueryRequest("Defect");
			d1.setFetch(new Fetch("FormattedID", "Project"));
			d1.setQueryFilter(new QueryFilter("FormattedID", "=", workProduct)
			.and(new QueryFilter("Project", "=", proj_ref)));

			QueryResponse d2 = r.query(d1);
			if (d2.getResults().size() > 0) {

				US_DE_Ref = d2.getResults().get(0).getAsJsonObject().get("_ref")
						.getAsString();
			} else {

				System.out.println("WARNING: Unable to find Defect: "
						+ workProduct + " in Rally");
			}
		}
		JsonObject newTest = new JsonObject();
		newTest.addProperty("Name", name);
		newTest.addProperty("Description", description);
		newTest.addProperty("TestFolder", testfolderID);
		newTest.addProperty("Project", proj_ref);
		newTest.addProperty("Workspace", workspace_ref);
		newTest.addProperty("Type", type);
		newTest.addProperty("Method", method);

		// Without a found ref the test case is created unlinked; the warning printed above is the
		// only sign of this.
		if(!workProduct.isEmpty() && !US_DE_Ref.isEmpty())
			newTest.addProperty("WorkProduct", US_DE_Ref);

		CreateRequest c1 = new CreateRequest("testcase", newTest);
		CreateResponse creating1 = r.create(c1);
		String ref_testcase = null;

		if (creating1.wasSuccessful()) {
			ref_testcase = Ref.getRelativeRef(creating1.getObject()
					.get("_ref").getAsString());
			System.out.println("testcase created.");
			System.out.println("name: " + name);
			System.out.println("type: " + type);
			System.out.println("method: " + method);
			if(!workProduct.isEmpty())
				System.out.println("Work Product: " + workProduct);
			// The tag is looked up again by name and linked only after the test case exists,
			// because the update needs ref_testcase.
			if (!tagx.isEmpty()) {

				boolean tagfound = false;
				QueryRequest alltags = new QueryRequest("Tag");
				alltags.setWorkspace(workspace_ref);
				alltags.setProject(proj_ref);
				alltags.setQueryFilter(new QueryFilter("Name", "=", tagx));
				QueryResponse resp = r.query(alltags);

				// Exactly one match counts as found; two tags with the same name print the message
				// below.
				if ((resp.wasSuccessful()) && (resp.getResults().size() == 1)) {

					tagfound = true;
				}

				if (!tagfound) {

					System.out
					.println("The tag wasn't found for this testcase. something weird is going on...");
				}

				// The update body holds a one-element Tags array with the first matching tag
				// object.
				JsonArray tags = new JsonArray();
				tags.add(resp.getResults().get(0));

				JsonObject updatedtesttag = new JsonObject();
				updatedtesttag.add("Tags", tags);

				UpdateRequest updatetag = new UpdateRequest(ref_testcase, updatedtesttag);
				UpdateResponse updatetagresp = r.update(updatetag);

				if (updatetagresp.wasSuccessful()) {

					System.out
					.println("Tag succeccfully added to the test case\n-----------------------------------");
				}
			} else {

				System.out
				.println("Tag for this testcase is Null...\nSkipping Tag...\n-----------------------------------");
			}
		} else {
			System.out.println("Error occurred creating Test Case: "
					+ String.join(" ", creating1.getErrors()));
		}
		return ref_testcase;
	}

	/**
	 * Repeats createTestCase's work product lookup, then updates Description, Type, Method,
	 * Project, Workspace and, when found, WorkProduct. Name, TestFolder and Tags are not sent. A
	 * failed update prints nothing.
	 */
	private static void updateTestCase(RallyRestApi r, String tstcase_ref,
			String type, String method, String description, String workProduct)
					throws IOException {

		String US_DE_Ref = "";
		if (workProduct.contains("US")) {

			QueryRequest t1 = new QueryRequest("HierarchicalRequirement");
			t1.setWorkspace(workspace_ref);
			t1.setProject(proj_ref);
			t1.setFetch(new Fetch("FormattedID", "Project"));
			t1.setQueryFilter(new QueryFilter("FormattedID", "=", workProduct)
			.and(new QueryFilter("Project", "=", proj_ref)));

			QueryResponse t2 = r.query(t1);
			if (t2.getResults().size() > 0) {

				US_DE_Ref = t2.getResults().get(0).getAsJsonObject().get("_ref")
						.getAsString();
			} else {
				System.out.println("WARNING: Unable to find User Story:"
						+ workProduct + " in Rally");
			}
		}

		if (workProduct.contains("DE")) {
			QueryRequest d1 = new QueryRequest("Defect");
			d1.setWorkspace(workspace_ref);
			d1.setProject(proj_ref);
			d1.setFetch(new Fetch("FormattedID", "Project"));
			d1.setQueryFilter(new QueryFilter("FormattedID", "=", workProduct)
			.and(new QueryFilter("Project", "=", proj_ref)));

			QueryResponse d2 = r.query(d1);
			if (d2.getResults().size() > 0) {

				US_DE_Ref = d2.getResults().get(0).getAsJsonObject().get("_ref")
						.getAsString();
			} else {

				System.out.println("WARNING: Unable to find Defect: "
						+ workProduct + " in Rally");
			}
		}

		JsonObject updatedtestcase = new JsonObject();
		updatedtestcase.addProperty("Description", description);
		updatedtestcase.addProperty("Type", type);
		updatedtestcase.addProperty("Method", method);
		updatedtestcase.addProperty("Project", proj_ref);
		updatedtestcase.addProperty("Workspace", workspace_ref);

		if(!workProduct.isEmpty() && !US_DE_Ref.isEmpty())
			updatedtestcase.addProperty("WorkProduct", US_DE_Ref);

		// tstcase_ref is the _ref from main's query, not converted to relative form.
		UpdateRequest updateRequest = new UpdateRequest(tstcase_ref,
				updatedtestcase);
		UpdateResponse updateResponse = r.update(updateRequest);

		if (updateResponse.wasSuccessful()) {
			System.out
			.println("testcase updated...type,description,method and workproduct fields are updated :)");
			System.out.println("type: " + type);
			System.out.println("method: " + method);
			if(!workProduct.isEmpty())
				System.out.println("Work Product: " + workProduct);
			System.out.println("\n-------------------------------");
		}
	}

	/**
	 * Splits on the literal "//", so "A//B" gives ["A", "B"] and trailing empty parts are dropped.
	 */
	private static String[] getFolderNames(String s) {

		String[] t = s.split("//");
		return t;
	}

	/**
	 * Formats the current local time as year-month-day, "T", then hours, minutes and seconds, with
	 * no zone offset.
	 */
	private static String getDateTime() {

		Date date1 = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String date2 = sdf.format(date1);
		return date2;
	}

	// encodes the password in rally.properties and writes it back
	@SuppressWarnings("unused")
	private static void pwd_encrypt() throws IOException {

		// Replaces user.password in rally.properties with its Base64 object encoding. main decodes
		// with decodeToObject, so the stored password must be in this form before main can log in.
		Properties props = new Properties();
		InputStream inp = null;
		File f = new File("rally.properties");
		inp = new FileInputStream(f);
		props.load(inp);
		inp.close();

		String s = props.getProperty("user.password");
		System.out.println("unencrypted: ****");

		String newpw = Base64.encodeObject(s);
		System.out.println("excrypted: ****");

		props.setProperty("user.password", newpw);

		// store writes every entry back with a "Rally login details" header, and Properties does
		// not keep the original key order.
		OutputStream out = new FileOutputStream(f);
		props.store(out, "Rally login details");
		out.close();
	}

	public static void main(String[] args) throws URISyntaxException,
	IOException, InterruptedException, ClassNotFoundException {

		Properties props = new Properties();
		InputStream inp = null;
		File f = new File("rally.properties"); // put full filepath if needed
		inp = new FileInputStream(f);
		props.load(inp);
		inp.close();

		// decodeToObject reverses pwd_encrypt's encodeObject, so the property must hold the
		// encoded form.
		String encodedPassword = props.getProperty("user.password");
		String password = (String) Base64.decodeToObject(encodedPassword);

		// The server URI comes from the rally.server system property, with the public Rally host
		// as the default.
		RallyRestApi restApi = new RallyRestApi(
				new URI(System.getProperty("rally.server", "https://rally1.rallydev.com")), "reporter@mail.example",
				password);

		System.out
		.println("Welcome!\n-------------\nThis is a Rally application to import testcases into Rally.\n");

		// The project is looked up by exact name within the workspace and the first match is used;
		// an empty result throws IndexOutOfBoundsException, which ends the run.
		String myProject = "NCE";
		try {

			QueryRequest proj1 = new QueryRequest("Project");
			proj1.setFetch(new Fetch("Name"));
			proj1.setQueryFilter(new QueryFilter("Name", "=", myProject));
			proj1.setWorkspace(workspace_ref);
			QueryResponse proj2 = restApi.query(proj1);
			proj_ref = proj2.getResults().get(0).getAsJsonObject().get("_ref")
					.getAsString();
			System.out.println("Project " + myProject + " found.");
		} catch (IndexOutOfBoundsException e) {

			System.out.println("Project " + myProject + " Not Found.");
			System.exit(1);
		}

		// args[0] is the CSV path; running without an argument throws
		// ArrayIndexOutOfBoundsException here.
		CsvReader read = new CsvReader(args[0]);

		// read# of rows
		int num_of_testcases = 0;
		// This first pass only counts records for the progress message. The reader is then closed
		// and reopened so the second pass starts at the top; for example, 11 records give 10 test
		// cases.
		while (read.readRecord()) {
			num_of_testcases = num_of_testcases + 1;
		}
		// ignore the header row
		num_of_testcases = num_of_testcases - 1;
		System.out.println("TOTAL NUMBER OF TESTCASES: " + num_of_testcases
				+ "\n\n");

		read.close();
		read = new CsvReader(args[0]);

		// i counts every record, including the header at i == 0, which is skipped, so "Testcase#
		// i" matches the row's position after the header.
		int i = 0;
		while (read.readRecord()) {

			if (i > 0) {
				System.out.println("Testcase# " + i + " out of "
						+ num_of_testcases);
				// Columns: 0 name, 1 work product ID, 2 folder path under the top folder, 3 tag, 4
				// type, 5 method, 6 description. A row with fewer than seven values throws outside
				// any catch and ends the run.
				String[] myarg = read.getValues();
				String testname = myarg[0];
				String workProduct = myarg[1];
				String workProductName = null;
				String[] folderNames = null;
				String tagname = myarg[3];
				String type = myarg[4];
				String method = myarg[5];
				String description = myarg[6];
				String tst_folder_ref = null;
				String testcase_ref = null;

				if (testname.isEmpty()){
					System.out.println("One or more of essential objects are not entered in the csv file...");
					System.out.println("An essential object (testname) has been left empty...");
					Thread.sleep(1000);
					System.out.println("Program would exit now...");
					Thread.sleep(1000);
					System.exit(1);
				}
				// Creating a missing tag here, before the test case, lets createTestCase find
				// exactly that tag when linking it.
				if (!tagname.isEmpty()){

					ChkTag(restApi, tagname);
				}

				// Defect rows go under a root folder named "Defects". For example, column 2
				// "Login//Smoke" gives ["Defects", "Login", "Smoke"], and an empty column 2 gives
				// just ["Defects"].
				if (!workProduct.isEmpty() && workProduct.contains("DE")) {

					try {
						String t = "Defects//" + myarg[2];
						folderNames = t.split("//");
					} catch (IndexOutOfBoundsException e) {

						System.out
						.println("The work product "
								+ workProduct
								+ " for this testcase doesn't exist in Rally. exiting now...");
						System.exit(1);
					}
				}

				// Story rows use the story's name as the root folder; if the ID also contains
				// "DE", this branch overwrites the defect path.
				if (!workProduct.isEmpty() && workProduct.contains("US")) {

					try {
						QueryRequest us1 = new QueryRequest(
								"HierarchicalRequirement");
						us1.setFetch(new Fetch("Name"));
						us1.setWorkspace(workspace_ref);
						us1.setProject(proj_ref);
						us1.setQueryFilter(new QueryFilter("FormattedID", "=",
								workProduct).and(new QueryFilter("Project", "=",
										proj_ref)));
						QueryResponse us2 = restApi.query(us1);
						// throws IndexOutOfBoundsException when the work product isn't found
						us2.getResults().get(0)
								.getAsJsonObject().get("_ref").getAsString();
						System.out
						.println("Workproduct: "
								+ workProduct
								+ " exists in Rally.\nFetching the name of the workproduct now... it would be the top-level folder for this testcase.");
						String storyName = us2.getResults().get(0).getAsJsonObject()
								.get("Name").getAsString();
						// A name that starts with "[QA]" loses its first five characters, so "[QA]
						// Login" becomes the folder name "Login". Any other name is used whole.
						workProductName = storyName;
						if (storyName.startsWith("[QA]")) {

							workProductName = storyName.substring(5);
						}
						// For example, story name "Login" with column 2 "Smoke" gives ["Login",
						// "Smoke"].
						String t = workProductName + "//" + myarg[2];
						folderNames = t.split("//");
					} catch (IndexOutOfBoundsException e) {

						System.out
						.println("The work product "
								+ workProduct
								+ " for this testcase doesn't exist in Rally. exiting now...");
						System.exit(1);
					}
				}

				// folderNames stays null when the work product is empty or contains neither "US" nor "DE".
				// The row cannot be placed in a folder, so the run stops.
				if (folderNames == null) {

					System.out
					.println("exiting.... probably the workproduct field of this testcase is empty inside the csv file. Please review that.");
					System.exit(1);
				}

				// Walks the path one level at a time. tst_folder_ref holds the previous level's
				// ref, which scopes the next lookup or create, and after the last level it points
				// at the deepest folder.
				for (int j = 0; j < folderNames.length; j++) {

					if (j == 0) {

						try {
							QueryRequest parent1 = new QueryRequest(
									"TestFolder");
							parent1.setFetch(new Fetch("Name", "Project"));
							parent1.setWorkspace(workspace_ref);
							parent1.setProject(proj_ref);
							// The Parent = null filter restricts level 0 to root folders, so a
							// subfolder with the same name elsewhere is not picked.
							parent1.setQueryFilter(new QueryFilter("name", "=",
									folderNames[j]).and(new QueryFilter("Project", "=",
											proj_ref)).and(
													new QueryFilter("Parent", "=", "null")));
							QueryResponse parent2 = restApi.query(parent1);
							tst_folder_ref = parent2.getResults().get(0)
									.getAsJsonObject().get("_ref")
									.getAsString();
							System.out.println("Parent folder: " + folderNames[j]
									+ " exists.");
						} catch (IndexOutOfBoundsException e) {

							// An empty result makes get(0) throw, and the root folder is then
							// created instead.
							tst_folder_ref = createTestFolder(restApi, folderNames[j]);
						}
					} else {

						try {
							QueryRequest subf1 = new QueryRequest("TestFolder");
							subf1.setWorkspace(workspace_ref);
							subf1.setProject(proj_ref);
							subf1.setFetch(new Fetch("Name", "Parent",
									"Project"));
							subf1.setQueryFilter(new QueryFilter("name", "=",
									folderNames[j]).and(
											new QueryFilter("Parent", "=",
													tst_folder_ref)).and(
															new QueryFilter("Project", "=",
																	proj_ref)));
							QueryResponse subf2 = restApi.query(subf1);
							tst_folder_ref = subf2.getResults().get(0)
									.getAsJsonObject().get("_ref")
									.getAsString();
							System.out.println("Subfolder: " + folderNames[j]
									+ " exists.");
						} catch (IndexOutOfBoundsException e) {

							// The subfolder is created under the previous level's ref, which is
							// still in tst_folder_ref because the failed get(0) did not overwrite
							// it.
							tst_folder_ref = createSubFolder(restApi, folderNames[j],
									tst_folder_ref);
						}
					}
					// Each level waits half a second, so a three-level path adds 1.5 seconds per
					// row.
					Thread.sleep(500);
				}

				// A test case is identified by name, deepest folder and project; a match is
				// updated, otherwise a new one is created. Tags are linked only on creation, so
				// existing test cases keep their tags.
				try {
					QueryRequest testcase1 = new QueryRequest("TestCase");
					testcase1.setWorkspace(workspace_ref);
					testcase1.setProject(proj_ref);
					testcase1.setFetch(new Fetch("Name", "TestFolder"));
					testcase1.setQueryFilter(new QueryFilter("name", "=",
							testname).and(
									new QueryFilter("TestFolder", "=",
											tst_folder_ref)).and(
													new QueryFilter("Project", "=", proj_ref)));
					QueryResponse testcase2 = restApi.query(testcase1);
					testcase_ref = testcase2.getResults().get(0)
							.getAsJsonObject().get("_ref").getAsString();
					System.out.println("TestCase: " + testname
							+ " already exists.");
					System.out
					.println("We'll now update type,method,description,workproduct fields now...");
					updateTestCase(restApi, testcase_ref, type, method,
							description, workProduct);
				} catch (IndexOutOfBoundsException e) {

					createTestCase(restApi, testname, workProduct,
							description, tagname, tst_folder_ref, type, method);
				}

			}
			// Incremented outside the if so the header row is also counted and skipped.
			i++;
		}
		read.close();

		System.out.println("\nDONE.");
		// The connection is closed once, after every row has been processed.
		restApi.close();
	}
}
