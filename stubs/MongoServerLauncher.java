/*
 * Launcher for the README run of mongodb.jdbc.MongoDriver; it is not MongoDB. It starts the served
 * in-memory server de.bwaldvogel:mongo-java-server (memory backend) on localhost and keeps it
 * running until stopped; its data lives in memory only.
 * Run: java -cp <the project's class path> stubs/MongoServerLauncher.java [port] (default 27017)
 */
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerLauncher {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("localhost", port);
        System.out.println("In-memory MongoDB server on localhost:" + port + "; stop it with Ctrl-C.");
        Thread.currentThread().join();
    }
}
