/*
 * Opens the command store named by the first argument, removes an ID given as -ID or adds an ID
 * with KEY=VALUE parameters, then prints all stored parameters.
 */
package zalvoza.sga;

import zalvoza.sga.executor.JobData;

import java.util.Hashtable;
import java.util.Map;

class Example {

  public static void main(String[] args) {
    if(args.length == 0){
      System.err.println("usage: Example FILE [ID [KEY=VALUE...] | -ID]");
      return;
    }

    CommandPersistence store = new CommandPersistence(args[0]);

    if(args.length > 1 && args[1].startsWith("-")){
      store.removeCommand(args[1].substring(1));
    }
    else if(args.length > 1){
      Map<String, String> params = new Hashtable<String, String>();
      for(int i = 2; i < args.length; i++){
        // Limit 2 keeps later '=' signs inside the value; a bare KEY with no '=' gets an empty
        // value.
        String[] pair = args[i].split("=", 2);
        params.put(pair[0], pair.length > 1 ? pair[1] : "");
      }
      store.addCommand(args[1], new JobData(), params);
    }

    System.out.println(store.getCommandsParams());
  }
}
