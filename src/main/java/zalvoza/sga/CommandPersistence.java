/*
 * Keeps jobs and their parameter maps under shared ids, and mirrors both maps to two
 * Java-serialized files named after one base path. The constructor makes sure both files exist and
 * loads them. Each synchronized change updates the in-memory maps and then rewrites both files
 * whole. Readers get unmodifiable views of the current maps.
 */
package zalvoza.sga;

import zalvoza.sga.executor.JobData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

class CommandPersistence {

  private static CommandPersistence instance;

  private String persistenceFileCmds;
  private String persistenceFileParams;

  private Map<String, JobData> commands;
  private Map<String, Map<String, String>> commandsParams;

  CommandPersistence(String persistenceFile) {
    // For a base path "state", the files are "state.cmds" and "state.params".
    this.persistenceFileCmds = persistenceFile+".cmds";
    this.persistenceFileParams = persistenceFile+".params";

    this.commands = new Hashtable<String, JobData>();
    this.commandsParams = new Hashtable<String, Map<String, String>>();

    try {
      // createNewFile only creates missing files, so saved state is kept; on a first run the empty
      // files make read() fail at the stream header with length 0, so both maps stay empty and
      // nothing is renamed.
      new File(this.persistenceFileCmds).createNewFile();

      new File(this.persistenceFileParams).createNewFile();
    }
    catch(IOException e){
      e.printStackTrace();
    }

    read();
  }

  protected synchronized void addCommand(String id, JobData commandData, Map<String, String> params){
    this.commands.put(id, commandData);
    this.commandsParams.put(id, params);
    // Every change rewrites both files in full, so each write costs time in proportion to the
    // number of stored commands.
    this.write();
  }

  protected synchronized void addCommands(Map<String, JobData> jobs, Map<String, Map<String, String>> paramsList){
    // The caller's maps become the live state with no copy, so the caller's later changes to them
    // are saved by the next write; views from getCommands taken before this call still show the
    // old maps.
    this.commands = jobs;
    this.commandsParams = paramsList;
    this.write();
  }

  protected synchronized void removeCommand(String id){
    this.commands.remove(id);
    this.commandsParams.remove(id);
    this.write();
  }

  protected Map<String, JobData> getCommands(){
    return Collections.unmodifiableMap(this.commands);
  }

  protected Map<String, Map<String, String>> getCommandsParams(){
    return Collections.unmodifiableMap(this.commandsParams);
  }


  private void write() {
    try (
          FileOutputStream fileOut = new FileOutputStream(this.persistenceFileCmds);
          ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(fileOut))
        ){
        out.writeObject(this.commands);
    }
    catch(IOException e) {
      e.printStackTrace();
    }

    // The params file has its own try, so a failure while writing the commands file does not stop
    // it from being written.
    try (
          FileOutputStream fileOut = new FileOutputStream(this.persistenceFileParams);
          ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(fileOut));
        ){
        out.writeObject(this.commandsParams);
    }
    catch(IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * A file that fails to read leaves its map unchanged; unless empty, it is renamed to NAME.cmds.bad
   * or NAME.params.bad, as the next write replaces it.
   */
  @SuppressWarnings("unchecked")
  private void read() {

    try
    (
      FileInputStream fileIn = new FileInputStream(this.persistenceFileCmds);
      ObjectInputStream in = new ObjectInputStream(fileIn)
    ){
      this.commands = (Map<String, JobData>) in.readObject();
    }catch(IOException | ClassNotFoundException e){
      e.printStackTrace();
      File f = new File(this.persistenceFileCmds);
      if(f.length() > 0){
        f.renameTo(new File(this.persistenceFileCmds+".bad"));
      }
    }

    // The two files load independently, so one map can be restored while the other stays empty,
    // leaving some ids in only one map.
    try
    (
      FileInputStream fileIn = new FileInputStream(this.persistenceFileParams);
      ObjectInputStream in = new ObjectInputStream(fileIn)
    ){
      this.commandsParams = (Map<String, Map<String, String>>) in.readObject();
    }catch(IOException | ClassNotFoundException e){
      e.printStackTrace();
      File f = new File(this.persistenceFileParams);
      if(f.length() > 0){
        f.renameTo(new File(this.persistenceFileParams+".bad"));
      }
    }
  }
}
