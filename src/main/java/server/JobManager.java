/*
 * Keeps each client name's list of submitted jobs and maps each open connection to its client
 * name, all under the instance's lock. A client registers first, which makes a directory named
 * after it. jobArrived then adds a job, makes its Job<ID> directory inside the client directory
 * and holds the job as pending. jobFilesReceived later marks it scheduled and hands it to the
 * workstation manager.
 */
package server;

import communication.Command;
import communication.Connection;
import communication.Job;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class JobManager {
	private HashMap<String, List<Job>> clientJobs;
	private HashMap<Connection, String> clientCon;
	private LinkedList<Job> tempJob;
	private WorkstationManager wm = WorkstationManager.getInstance();
	
	private static class JobManagerHolder
	{
		private static final JobManager INSTANCE = new JobManager();
	}
	public static JobManager getInstance()
	{
		return JobManagerHolder.INSTANCE;
	}
	private JobManager() {
		this.clientJobs = new HashMap<String, List<Job>>();
		this.clientCon = new HashMap<Connection, String>();
		this.tempJob = new LinkedList<Job>();
	}
	
	public synchronized void registerClient(String client, Connection ch){
		File f = new File(client);
		// The client name becomes a directory path, so names that resolve outside the working
		// directory, such as "../x", are refused.
		if (!isWithinWorkingDir(f))
			throw new IllegalArgumentException("Invalid client name: " + client);
		f.mkdir();
		clientCon.put(ch, client);
		// A client that registers again on a new connection keeps its earlier job list.
		if(!clientJobs.containsKey(client)){
			clientJobs.put(client,new LinkedList<Job>());
		}
	}
	
	public synchronized List<Job> getJobList(Connection con){
		return clientJobs.get(clientCon.get(con));
	}
	
	public synchronized Job jobArrived(Connection con, Command cmd){
		// The job's file names become files in its directory, so each must be a plain file name.
		if (!isFileName(cmd.getInMatrix()) || !isFileName(cmd.getData()) || !isFileName(cmd.getResult()))
			throw new IllegalArgumentException("Invalid file name in job");
		Job jb = new Job(clientCon.get(con), cmd);
		List<Job> l = clientJobs.get(clientCon.get(con));
		l.add(jb);
		File f = new File(jb.getOwner()+"/"+"Job"+Integer.toString(jb.getJobID()));
		f.mkdir();
		tempJob.add(jb);
		return jb;
	}
	
	public synchronized void jobFilesReceived(Job jb){
		tempJob.remove(jb);
		jb.setStatus(Job.SCHEDULED);
		wm.addJob(jb);
	}
	
	/**
	 * This connection's client's job with the given ID, or null.
	 */
	public synchronized Job getJob(Connection con, int id){
		// The connection must have been registered through registerClient first.
		for (Job j : clientJobs.get(clientCon.get(con))) {
			if (j.getJobID() == id)
				return j;
		}
		return null;
	}
	
	public synchronized void removeClientConnection(Connection con){
		clientCon.remove(con);
	}
	
	/**
	 * A name with no directory part, such as "A.txt"; null, for a job with no data file, passes.
	 */
	private static boolean isFileName(String name) {
		// For example, "A.txt" passes, while "dir/A.txt" has the parent "dir" and fails. "." and
		// ".." have no parent but are refused by name.
		return name == null || (new File(name).getParent() == null && !name.equals(".") && !name.equals(".."));
	}
	
	private static boolean isWithinWorkingDir(File f) {
		try {
			File base = new File(".").getCanonicalFile();
			// Climbs from the canonical path, so ".." parts, links and absolute names are resolved
			// before the test. The name passes only if the path itself or one of its ancestors is
			// the working directory.
			for (File p = f.getCanonicalFile(); p != null; p = p.getParentFile()) {
				if (p.equals(base))
					return true;
			}
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	
	
	
}
