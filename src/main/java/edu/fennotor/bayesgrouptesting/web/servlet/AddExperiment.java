package edu.fennotor.bayesgrouptesting.web.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddExperiment extends HttpServlet {

	/**
	 * Add a new experiment into the configuration file when performing the
	 * adaptive testing application via web interface.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Use the session id to separate each user's files
		String session = request.getSession().getId();
		String prefix = getServletContext().getInitParameter("output_path_prefix");
		String filePath = prefix + session + "/config.txt";

		String data = "\n" + request.getParameter("new_node") + request.getParameter("response");
		byte[] bytesArray = data.getBytes();

		// copy the configuration with the new line appended, then replace the original
		File source = new File(filePath);
		File dest = new File(filePath+"txt");
		InputStream is = null;
		OutputStream os = null;
		try {
		    is = new FileInputStream(source);
		    os = new FileOutputStream(dest);
		    byte[] buffer = new byte[1024];
		    int length;
		    while ((length = is.read(buffer)) > 0) {
		        os.write(buffer, 0, length);
		    }
			os.write(bytesArray);
		} finally {
		    if (is != null) {
		        is.close();
		    }
		    if (os != null) {
		        os.close();
		    }
		}
		
		boolean success = dest.renameTo(source);

		PrintWriter out = response.getWriter();
		if (success) {
			out.println("<br><br>New Experiment Performed!<br>Now Updating The Lattice Model</h3>");
		} else {
			out.println("Session " + session + "<br><br>Fail To Add New Experiment!<br>Please Contact Administrator!</h3>");
		}

	}
}
