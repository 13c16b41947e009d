/*
 * Holds one key/value pair; set stores both, clear nulls both, and subclasses supply reading and
 * writing it on data streams.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class SaveEntry extends FootballGame {

   String key;
   String value;

   public void set(String key, String value) throws IOException {
      this.key = key;
      this.value = value;
   }

   public void clear() {
      this.key = null;
      this.value = null;
   }

   public abstract void readAllBytes(DataInputStream in) throws IOException;

   public abstract void writeTo(DataOutputStream out) throws IOException;
}
