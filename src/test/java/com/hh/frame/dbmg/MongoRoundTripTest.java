/*
 * Runs the database management tools against an in-memory MongoDB server that starts once per test
 * class on a free loopback port. The first test exports a source database with ExpAllTool and
 * imports the dump into another database with ImpAllTool. It then compares documents and indexes
 * and empties the target with CleanDBJob. A second test imports one exported collection through
 * MongoImpDataTool with a masking rule, and a third expects an unreachable server to end the
 * import with an error rather than hang. All tests share the static server, client and URL, so
 * each test uses its own database names.
 */
package com.hh.frame.dbmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.dbmg.base.DirNameUtil;
import com.hh.frame.dbmg.imp.data.MongoImpDataTool;
import com.hh.frame.dbmg.job.AbrJob;
import com.hh.frame.dbmg.job.other.CleanDBJob;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.DatabaseResolver;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.oplog.Oplog;
import io.netty.channel.Channel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MongoDB:ExpAllTool/ImpAllTool全库导出再导入另一个库,CleanDBJob清空导入的库;服务器为测试JVM内的内存版mongo-java-server
 */
public class MongoRoundTripTest {
    /**
     * Holds a comma, double quotes and a newline, the characters a delimited dump file has to
     * escape, so comparing it after the round trip checks the quoting.
     */
    private static final String TEXT = "a,b \"q\"\nline2";
    private static MongoServer server;
    private static MongoClient client;
    private static String url;

    /**
     * Each test gets a fresh folder for dumps and work directories, and JUnit deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() {
        server = new MongoServer(new StandInBackend());
        // Port 0 lets the operating system choose a free port, so parallel runs do not clash.
        server.bind("127.0.0.1", 0);
        // Built from the port actually bound; the trailing slash lets bean() append a database
        // name.
        url = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort() + "/";
        client = MongoClients.create(url);
    }

    @AfterClass
    public static void stopServer() {
        client.close();
        server.shutdownNow();
    }

    @Test
    public void exportsAndImportsDatabaseThenCleansIt() throws Exception {
        MongoDatabase src = client.getDatabase("m_src");
        // paris has no _id, so insertMany generates an ObjectId and writes it into this Document
        // object, which is why its _id is removed before the comparison further down.
        Document paris = new Document("name", TEXT).append("addr", new Document("city", "Paris").append("zip", 75001)).append("ref", new ObjectId());
        // An integer _id is kept by the export, unlike an ObjectId one; the null value and the
        // array check that those types come back unchanged.
        Document two = new Document("_id", 2).append("name", null).append("tags", Arrays.asList("x", "y"));
        src.getCollection("person").insertMany(Arrays.asList(paris, two));
        // An index on a nested field that the import must rebuild with the same name and key, as
        // checked by the listIndexes assertion.
        src.getCollection("person").createIndex(Indexes.ascending("addr.city"), new IndexOptions().name("idx_city"));
        src.getCollection("city").insertOne(new Document("_id", "PAR").append("pop", 2.1));

        File dump = tmp.newFolder("dump");
        ExpAllTool exp = new ExpAllTool(bean("m_src"), dump.getAbsolutePath());
        // startRun returns while the jobs still run, so assertNoErr has to wait before reading
        // errors.
        exp.startRun(new ArrayList<>());
        assertNoErr(exp);

        JdbcBean dst = bean("m_dst");
        ImpAllTool imp = new ImpAllTool(dst, dump.getAbsolutePath());
        // A separate work directory keeps the import's scratch files out of the dump it reads.
        imp.setWorkDir(tmp.newFolder().getAbsolutePath());
        imp.startRun(new ArrayList<>());
        assertNoErr(imp);

        MongoDatabase db = client.getDatabase("m_dst");
        // Sorted because listCollectionNames gives no fixed order.
        assertEquals(Arrays.asList("city", "person"), db.listCollectionNames().into(new ArrayList<>()).stream().sorted().toList());
        assertEquals(2, db.getCollection("person").countDocuments());
        // 导出时去掉ObjectId类型的_id(MongoDbExpDataTool),导入后是新的ObjectId
        Document paris2 = db.getCollection("person").find(new Document("addr.city", "Paris")).first();
        // remove returns the old value, so this checks that a new ObjectId was generated and
        // strips it for the whole-document comparison.
        assertTrue(paris2.remove("_id") instanceof ObjectId);
        paris.remove("_id");
        assertEquals(paris, paris2);
        assertEquals(two, db.getCollection("person").find(new Document("_id", 2)).first());
        assertEquals(new Document("_id", "PAR").append("pop", 2.1), db.getCollection("city").find().first());
        assertTrue(db.getCollection("person").listIndexes().into(new ArrayList<>()).stream()
                .anyMatch(i -> "idx_city".equals(i.get("name")) && new Document("addr.city", 1).equals(i.get("key"))));

        // run() executes the job on this thread, so its result can be checked right after without
        // waiting.
        CleanDBJob job = new CleanDBJob();
        job.initData(dst);
        job.run();
        assertNull(job.getLogBean().toString(), job.getErrMsg());
        assertEquals(0, db.listCollectionNames().into(new ArrayList<>()).size());
    }

    @Test
    public void masksArrayFieldOnImport() throws Exception {
        // The null in the middle of the array checks that masking leaves null elements alone.
        client.getDatabase("mask_msrc").getCollection("p").insertOne(new Document("_id", 1).append("tags", Arrays.asList("ab", null, "cd")));
        File dump = tmp.newFolder();
        ExpAllTool exp = new ExpAllTool(bean("mask_msrc"), dump.getAbsolutePath());
        exp.startRun(new ArrayList<>());
        assertNoErr(exp);
        // The export writes each collection into a directory named by DirNameUtil.toDirName, and
        // the import tool is pointed at that directory directly.
        File tabDir = new File(dump, DirNameUtil.toDirName("p"));
        // One rule row for field tags with BuzType.constant and "***"; the expected result below
        // has every non-null array element replaced by the constant and the null kept.
        List<Object[]> rule = Collections.singletonList(new Object[] { 1, BuzType.constant, "***", "tags" });
        // The map ties each table directory to its rule rows; an empty list means no rules, as in
        // the failure test.
        MongoImpDataTool imp = new MongoImpDataTool(tmp.newFolder(), Collections.singletonMap(tabDir, rule), bean("mask_mdst"), 1, 100);
        imp.doImp();
        assertNull(imp.getErrMsg());
        assertEquals(Arrays.asList("***", null, "***"), client.getDatabase("mask_mdst").getCollection("p").find().first().get("tags"));
    }

    @Test(timeout = 60_000)
    public void failedConnectionEndsImport() throws Exception {
        // The table directory is built by hand, so this test needs nothing from the server.
        File tabDir = tmp.newFolder(DirNameUtil.toDirName("p"));
        FileUtils.write(new File(tabDir, "meta.txt"), "document\nOTHER\n", StandardCharsets.UTF_8);
        // Two data files, each holding one empty document, give the import more than one file to
        // process after the connection fails.
        FileUtils.write(new File(tabDir, "1.csv"), "{}\n", StandardCharsets.UTF_8);
        FileUtils.write(new File(tabDir, "2.csv"), "{}\n", StandardCharsets.UTF_8);
        JdbcBean bad = bean("dead_m");
        // The port part of this URL is not a number, so no connection can be made.
        bad.setDbUrl("mongodb://127.0.0.1:port/dead_m");
        MongoImpDataTool imp = new MongoImpDataTool(tmp.newFolder(), Collections.singletonMap(tabDir, new ArrayList<>()), bad, 1, 100);
        imp.doImp();
        // DONE together with an error message shows that the failure ends the tool; the 60-second
        // timeout fails the test if it keeps running instead.
        assertEquals(JobStatus.DONE, imp.getStatus());
        assertNotNull(imp.getErrMsg());
    }

    /**
     * 补齐内存服务器与真实MongoDB的两处差异:listCollections不理会filter(导出按name取集合定义),
     * system.js只读、删除报InvalidNamespace(真实服务器上删除空的system.js返回n=0;内存服务器里它总是空的)
     */
    private static class StandInBackend extends MemoryBackend {
        /**
         * Every database the server opens gets the patched command handler below.
         */
        @Override
        public MemoryDatabase openOrCreateDatabase(String name) {
            return new MemoryDatabase(name, getCursorRegistry()) {
                @Override
                public de.bwaldvogel.mongo.bson.Document handleCommand(Channel channel, String command,
                        de.bwaldvogel.mongo.bson.Document query, DatabaseResolver resolver, Oplog oplog) {
                    // Answered before the superclass sees the command, so the in-memory read-only
                    // error is never raised.
                    if ("delete".equals(command) && "system.js".equals(query.get("delete"))) {
                        return new de.bwaldvogel.mongo.bson.Document("n", 0).append("ok", 1.0);
                    }
                    de.bwaldvogel.mongo.bson.Document result = super.handleCommand(channel, command, query, resolver, oplog);
                    // The result is changed in place: for example, a filter of {name: "person"}
                    // leaves only the person entry in firstBatch, and a filter without a name key
                    // leaves the result as it is.
                    if ("listCollections".equals(command) && query.get("filter") instanceof Map<?, ?> filter && filter.containsKey("name")) {
                        ((List<?>) ((Map<?, ?>) result.get("cursor")).get("firstBatch")).removeIf(c -> !filter.get("name").equals(((Map<?, ?>) c).get("name")));
                    }
                    return result;
                }
            };
        }
    }

    private static JdbcBean bean(String db) {
        JdbcBean bean = new JdbcBean();
        bean.setDbUrl(url + db);
        bean.setSchema(db);
        return bean;
    }

    /**
     * Waits up to two minutes through TestDb.waitDone, then fails on the first job that has an
     * error, with the job's name and log in the failure message.
     */
    private static void assertNoErr(AbsMgTool tool) throws Exception {
        TestDb.waitDone(tool);
        for (AbrJob job : tool.getMgJobList()) {
            assertNull(job.getJobName() + ":\n" + job.getLogBean(), job.getErrMsg());
        }
    }
}
