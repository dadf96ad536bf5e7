package server;

import communication.Connection;
import communication.Job;
import communication.Station;
import communication.StationServerProtocol;
import communication.WorkstationInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Singleton whose dispatcher thread starts on the first getInstance call, and again at start() after
 * stop(), and sends ready jobs to workstations.
 */
public class WorkstationManager implements Runnable{
	private Thread thread;
	private final LinkedList<Job> jobs = new LinkedList<Job>(); 	// svi poslovi
	private final LinkedList<Job> readyJobs = new LinkedList<Job>();// poslovi cekaju izvrsenje
	private final LinkedList<WorkstationInfo> wsList = new LinkedList<WorkstationInfo>();
	/**
	 * Job ID to the workstation running it, until its result, failure or abort.
	 */
	private final HashMap<Integer,WorkstationInfo> running = new HashMap<Integer, WorkstationInfo>();
	/**
	 * Workstation picked by hasFreeWorkstation and used by the next dispatch; non-null means a
	 * pick is pending.
	 */
	private WorkstationInfo nextFree = null;
	private Logger logger = Logger.getInstance();
	
	private static class WorkstationManagerHolder
	{
		private static final WorkstationManager INSTANCE = new WorkstationManager();
	}
	public static WorkstationManager getInstance()
	{
		return WorkstationManagerHolder.INSTANCE;
	}
	private WorkstationManager(){
		thread = new Thread(this);
		thread.start();
	}
	
	public synchronized void addJob(Job jb){
		synchronized(jobs){
			jobs.add(jb);
			readyJobs.add(jb);
		}
		// Wakes the dispatcher, which waits on this same monitor.
		this.notify();
	}
	public synchronized  void abortJob(int id){
			// The ID must belong to a known job, or getJobByID returns null.
			Job j = getJobByID(id);
			// DONE, FAILED and ABORTED jobs are left as they are.
			if(j.getStatus()!=Job.DONE && j.getStatus()!=Job.ABORTED && j.getStatus()!=Job.FAILED){
				j.setStatus(Job.ABORTED);
				logger.write("Posao ID:"+j.getJobID()+" Status:"+"ABORTED");
				readyJobs.remove(j);
				WorkstationInfo ws = running.remove(j.getJobID());
				if (ws!=null){
					StationServerProtocol ssp = (StationServerProtocol)ws.getCon().getProtocol();
					ssp.abortJob(j);
					ws.decCurRunning();
					this.notify();
				}
			
			}
	}
	
	public synchronized  void jobFailed(int id){
			Job j = getJobByID(id);
			j.setStatus(Job.FAILED);
			logger.write("Posao ID:"+j.getJobID()+" Status:FAILED");
			WorkstationInfo ws = running.remove(id);
			if (ws!=null)
				ws.decCurRunning();
			this.notify();
	}
	
	/**
	 * The job's result is in: it no longer runs on its workstation, whose slot is free again.
	 */
	public synchronized void jobDone(int id){
		running.remove(id);
		this.notify();
	}
	
	public synchronized void addWorkstation(WorkstationInfo st){
		synchronized(wsList){
			wsList.add(st);
		}
		this.notify();
	}
	
	public synchronized void removeWorkstation(WorkstationInfo ws){
		synchronized(wsList){
			wsList.remove(ws);
		}
		if(running.containsValue(ws))
			workstationDown(ws);
	}
	
	/**
	 * Every job running on this workstation is requeued; the loop walks a copy of the job list,
	 * which jobs.remove and addJob change.
	 */
	public synchronized void workstationDown(WorkstationInfo ws){
		synchronized(wsList){
			wsList.remove(ws);
		}
		Job j;
		if(running.containsValue(ws)){
			for(Iterator<Job> it=new LinkedList<Job>(jobs).iterator();it.hasNext();){
				j=it.next();
				if (ws==running.get(j.getJobID())){
					jobs.remove(j);
					running.remove(j.getJobID());
					addJob(j);
				}	
			}
		}
	}
	
	/**
	 * Built under the wsList lock, so callers get a copy they can use without holding it.
	 */
	public LinkedList<Station> getWorkstationList(){
		LinkedList<Station> list = new LinkedList<Station>();
		synchronized(wsList){
			for(WorkstationInfo ws :wsList){
				list.add(new Station(ws.getAddress(),ws.getPort(),ws.getMaxJobs()));			
			}
		}
		return list;
	}
	
	@Override
	public void run(){
		try{
			while(true){
				// Each pass runs under this monitor, which addJob, abortJob, jobFailed, jobDone and the
				// workstation changes also take, so the lists and the map change under one lock.
				synchronized (this)
				{
					// hasFreeWorkstation also sets nextFree, which the dispatch below uses.
					if(!readyJobs.isEmpty() && hasFreeWorkstation()){
						Job job = readyJobs.removeFirst();
						Connection con = nextFree.getCon();
						// When the connection is not in messaging the job goes back to the head of the ready
						// list and the next pass comes after 100 ms, since a file transfer's end wakes no one.
						if (con.getCommStatus() == Connection.MESSAGING)
						{
							StationServerProtocol ssp = (StationServerProtocol)con.getProtocol();
							logger.write("Posao ID:"+job.getJobID()+" prosledjen "+nextFree.getAddress());
							ssp.sendJob(job);
							nextFree.incCurRunning();
							running.put(job.getJobID(), nextFree);
						}
						else{
							readyJobs.addFirst(job);
							nextFree=null;
							this.wait(100);
						}
						nextFree=null;
					}
					else{
						// Woken by a new job, a new workstation or a slot given back, each of which
						// comes under this monitor; stop() interrupts this wait and ends the thread.
						this.wait();
					}
				}
			}
		}
		catch(InterruptedException e){}
	}
	
	/**
	 * Picks the status-0 workstation with the most free slots; with 1 and 3 free it takes the
	 * second, and ties keep the earlier one.
	 */
	public boolean hasFreeWorkstation(){
		boolean free = false;
		WorkstationInfo next = null;
		int freeSlots = 0;
		synchronized(wsList){
			for(WorkstationInfo ws: wsList){
				if(ws.hasFreeSlot() && ws.getStatus()==0){
					if(nextFree != null)
						/*
						 * nekom poslu je vec prosledjen radnik koji ceka na prosledjivanje
						 */
						return true;
					else if (freeSlots<ws.numFreeSlots()){
						next= ws;
						freeSlots=ws.numFreeSlots();
						free=true;
					}
				}
			}
			if(nextFree==null){
				nextFree=next;
				return free;
			}
			else
				return false;
		}
	}
	
	public Job getJobByID(int id){
		Job j;
		synchronized(jobs){
			for(Iterator<Job> it=jobs.iterator();it.hasNext();){
				j=it.next();
				if (j.getJobID() == id){
					return j;
				}
			}
		}
		return null;
		
	}
	
	/**
	 * Interrupts the dispatcher and the checker thread of each workstation running a job, waits for
	 * the dispatcher to end, and lets every workstation go as workstationDown does, since the
	 * server's stop closes their connections.
	 */
	public void stop(){
		thread.interrupt();
		synchronized(this){
			for(Iterator<WorkstationInfo> it=running.values().iterator(); it.hasNext();){
				StationServerProtocol ssp =(StationServerProtocol) it.next().getCon().getProtocol();
				ssp.getWSChecker().interrupt();
			}
		}
		try{
			thread.join();
		}
		catch(InterruptedException e){}
		synchronized(this){
			while(!wsList.isEmpty())
				workstationDown(wsList.getFirst());
		}
	}
	
	/**
	 * Sets the dispatcher going again when stop() has ended it.
	 */
	public synchronized void start(){
		if(!thread.isAlive()){
			thread = new Thread(this);
			thread.start();
		}
	}

}
