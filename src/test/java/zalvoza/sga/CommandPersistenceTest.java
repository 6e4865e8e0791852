/*
 * Checks CommandPersistence across restarts: each test writes through one instance, then builds a
 * new instance on the same path and inspects what it reads back. A TemporaryFolder gives each test
 * a fresh path, so tests share no files. storeTwo seeds commands a and b for the tests that start
 * from saved data.
 */
package zalvoza.sga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import zalvoza.sga.executor.JobData;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandPersistenceTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Base path inside the temporary folder; the tests treat this path plus '.cmds' as the file
   * holding the job map.
   */
  private String name() {
    return new File(this.folder.getRoot(), "store").getPath();
  }

  private Map<String, String> params(String key, String value) {
    Map<String, String> params = new Hashtable<String, String>();
    params.put(key, value);
    return params;
  }

  private void storeTwo() {
    CommandPersistence store = new CommandPersistence(name());
    store.addCommand("a", new JobData(), params("cmd", "ls"));
    store.addCommand("b", new JobData(), params("cmd", "pwd"));
  }

  @Test
  public void addCommandIsReadBackAfterRestartAsReadOnlyMaps() {
    storeTwo();
    CommandPersistence store = new CommandPersistence(name());
    assertEquals(Set.of("a", "b"), store.getCommands().keySet());
    assertEquals(params("cmd", "ls"), store.getCommandsParams().get("a"));
    assertEquals(params("cmd", "pwd"), store.getCommandsParams().get("b"));
    // Both getters must return read-only views, so put on either is expected to throw.
    assertThrows(UnsupportedOperationException.class, () -> store.getCommands().put("c", new JobData()));
    assertThrows(UnsupportedOperationException.class,
        () -> store.getCommandsParams().put("c", params("cmd", "id")));
  }

  @Test
  public void removeCommandIsGoneAfterRestart() {
    storeTwo();
    new CommandPersistence(name()).removeCommand("a");
    CommandPersistence store = new CommandPersistence(name());
    assertEquals(Set.of("b"), store.getCommands().keySet());
    assertEquals(Set.of("b"), store.getCommandsParams().keySet());
  }

  @Test
  public void addCommandsReplacesAllAndKeepsTheCallersMaps() {
    storeTwo();
    Map<String, JobData> jobs = new Hashtable<String, JobData>();
    Map<String, Map<String, String>> paramsList = new Hashtable<String, Map<String, String>>();
    jobs.put("c", new JobData());
    paramsList.put("c", params("cmd", "id"));
    CommandPersistence store = new CommandPersistence(name());
    store.addCommands(jobs, paramsList);
    assertEquals(Set.of("c"), new CommandPersistence(name()).getCommands().keySet());

    // d goes only into the caller's maps; after removing c and reloading, d must be present, so
    // the store has to keep these same map instances rather than copies.
    jobs.put("d", new JobData());
    paramsList.put("d", params("cmd", "date"));
    store.removeCommand("c");
    store = new CommandPersistence(name());
    assertEquals(Set.of("d"), store.getCommands().keySet());
    assertEquals(params("cmd", "date"), store.getCommandsParams().get("d"));
  }

  @Test
  public void startsOnMissingFolderAndUnreadableFile() throws Exception {
    // A path under a folder that does not exist must give an empty store rather than an exception.
    CommandPersistence store = new CommandPersistence(new File(name(), "none/store").getPath());
    assertTrue(store.getCommands().isEmpty());
    assertTrue(store.getCommandsParams().isEmpty());

    storeTwo();
    // Corrupting only the job file must leave getCommands empty while the parameters for a and b
    // still load.
    Files.write(new File(name() + ".cmds").toPath(), "not a map".getBytes());
    store = new CommandPersistence(name());
    assertTrue(store.getCommands().isEmpty());
    assertEquals(Set.of("a", "b"), store.getCommandsParams().keySet());
    // The next write must move the unreadable job file aside to '.cmds.bad' with its bytes
    // unchanged.
    store.addCommand("c", new JobData(), params("cmd", "id"));
    assertEquals("not a map", Files.readString(new File(name() + ".cmds.bad").toPath()));
  }
}
