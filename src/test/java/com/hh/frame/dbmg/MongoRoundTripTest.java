package com.hh.frame.dbmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.dbmg.job.AbrJob;
import com.hh.frame.dbmg.job.other.CleanDBJob;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Sorts;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
    private static final String TEXT = "a,b \"q\"\nline2";
    private static final ObjectId OID = new ObjectId();
    private static MongoServer server;
    private static MongoClient client;
    private static String url;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() {
        server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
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
        src.getCollection("person").insertMany(Arrays.asList(
                new Document("_id", OID).append("name", TEXT).append("addr", new Document("city", "Paris").append("zip", 75001)),
                new Document("_id", 2).append("name", null).append("tags", Arrays.asList("x", "y"))));
        src.getCollection("person").createIndex(Indexes.ascending("addr.city"), new com.mongodb.client.model.IndexOptions().name("idx_city"));
        src.getCollection("city").insertOne(new Document("_id", "PAR").append("pop", 2.1));

        File dump = tmp.newFolder("dump");
        ExpAllTool exp = new ExpAllTool(bean("m_src"), dump.getAbsolutePath());
        exp.startRun(new ArrayList<>());
        assertNoErr(exp);

        JdbcBean dst = bean("m_dst");
        ImpAllTool imp = new ImpAllTool(dst, dump.getAbsolutePath());
        imp.setWorkDir(tmp.newFolder().getAbsolutePath());
        imp.startRun(new ArrayList<>());
        assertNoErr(imp);

        MongoDatabase db = client.getDatabase("m_dst");
        assertEquals(Arrays.asList("city", "person"), db.listCollectionNames().into(new ArrayList<>()).stream().sorted().toList());
        List<Document> people = db.getCollection("person").find().sort(Sorts.ascending("_id")).into(new ArrayList<>());
        assertEquals(src.getCollection("person").find().sort(Sorts.ascending("_id")).into(new ArrayList<>()), people);
        assertEquals(new Document("_id", "PAR").append("pop", 2.1), db.getCollection("city").find().first());
        assertTrue(db.getCollection("person").listIndexes().into(new ArrayList<>()).stream()
                .anyMatch(i -> "idx_city".equals(i.get("name")) && new Document("addr.city", 1).equals(i.get("key"))));

        CleanDBJob job = new CleanDBJob();
        job.initData(dst);
        job.run();
        assertNull(job.getLogBean().toString(), job.getErrMsg());
        assertEquals(0, db.listCollectionNames().into(new ArrayList<>()).size());
    }

    private static JdbcBean bean(String db) {
        JdbcBean bean = new JdbcBean();
        bean.setDbUrl(url + db);
        bean.setSchema(db);
        return bean;
    }

    private static void assertNoErr(AbsMgTool tool) throws Exception {
        TestDb.waitDone(tool);
        for (AbrJob job : tool.getMgJobList()) {
            assertNull(job.getJobName() + ":\n" + job.getLogBean(), job.getErrMsg());
        }
    }
}
