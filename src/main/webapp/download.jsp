<%@ page contentType="text/csv; charset=UTF-8" trimDirectiveWhitespaces="true" import="java.io.File,java.nio.file.Files,java.nio.charset.StandardCharsets" %><%
	// Sends the session's simulation result, written by PerformSimulation.
	File output = new File(application.getInitParameter("output_path_prefix") + session.getId() + "/output.csv");
	response.setHeader("Content-Disposition", "attachment; filename=\"output.csv\"");
	out.print(new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
%>
