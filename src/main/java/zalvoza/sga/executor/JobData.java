/*
 * Empty serializable job type passed along with each command to the command store.
 */
package zalvoza.sga.executor;

import java.io.Serializable;

public class JobData implements Serializable {
}
