/*
 * Runs the same round trip against each database type: unpack that type's archive into clean_test,
 * empty the database, import the files, then empty and import again. Each test pairs one
 * DBTypeEnum constant with a cleaner class, and the constant chooses both the connection settings
 * and the archive name. The order matters because the import reads the files genFileData unpacked.
 * A finally block deletes the working directory and cleans once more, so cleanup is attempted even
 * when a step throws.
 */
package com.hh.frame.dbmg.job.cleandb.test;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.dbmg.job.cleandb.Db2Clean;
import com.hh.frame.dbmg.job.cleandb.DmClean;
import com.hh.frame.dbmg.job.cleandb.HHsqlClean;
import com.hh.frame.dbmg.job.cleandb.HiveClean;
import com.hh.frame.dbmg.job.cleandb.InformixClean;
import com.hh.frame.dbmg.job.cleandb.KingbaseClean;
import com.hh.frame.dbmg.job.cleandb.MongoDbClean;
import com.hh.frame.dbmg.job.cleandb.MysqlClean;
import com.hh.frame.dbmg.job.cleandb.OracleClean;
import com.hh.frame.dbmg.job.cleandb.OscarClean;
import com.hh.frame.dbmg.job.cleandb.SqlServerClean;
import com.hh.frame.test.FrameTestUtil;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class CleanAllTest extends AbsCleanTest {

	/**
	 * The second clean runs on a database the first import just filled, so the cleaner is
	 * exercised on imported objects. The second import then checks that the emptied database
	 * accepts the same data again.
	 */
	@Test
	public void test_ora() throws Exception {
		DBTypeEnum type = DBTypeEnum.oracle;
		// The settings are fetched before try, so if this throws the finally block does not run.
		JdbcBean bean = FrameTestUtil.getJdbcBean(type);
		try {
			System.out.println("1.生成文件数据===========================");
			// For oracle this unpacks oracle.tar.gz into clean_test, replacing whatever an earlier
			// test left there.
			genFileData(type);
			System.out.println("2.开始清空数据库===========================");
			// Each pass gets a new cleaner and a new LogBean, so log output from one pass is not
			// mixed into the next.
			clearDb(new OracleClean(bean, new LogBean()));
			System.out.println("3.导入文件数据===========================");
			// Blocks until the importer reports DONE, reading from clean_test with five threads.
			impFileData2Db(bean);
			System.out.println("4.再次清空数据库===========================");
			clearDb(new OracleClean(bean, new LogBean()));
			System.out.println("5.再次导入文件数据===========================");
			impFileData2Db(bean);
		} finally {
			System.out.println("清理测试痕迹===========================");
			// getTmpDir recreates clean_test if it is missing, so forceDelete finds a directory to
			// remove even when genFileData never ran.
			FileUtils.forceDelete(getTmpDir());
			// An error during this final clean is recorded in the cleaner's info rather than
			// thrown, so it does not replace an exception from the try block.
			clearDb(new OracleClean(bean, new LogBean()));
		}
	}

	@Test
	public void test_mysql() throws Exception {
		// The MySQL case follows the same five steps; DBTypeEnum.mysql selects mysql.tar.gz and
		// the MySQL connection settings.
		DBTypeEnum type = DBTypeEnum.mysql;
		JdbcBean bean = FrameTestUtil.getJdbcBean(type);
		try {
			System.out.println("1.生成文件数据===========================");
			genFileData(type);
			System.out.println("2.开始清空数据库===========================");
			clearDb(new MysqlClean(bean, new LogBean()));
			System.out.println("3.导入文件数据===========================");
			impFileData2Db(bean);
			System.out.println("4.再次清空数据库===========================");
			clearDb(new MysqlClean(bean, new LogBean()));
			System.out.println("5.再次导入文件数据===========================");
			impFileData2Db(bean);
		} finally {
			System.out.println("清理测试痕迹===========================");
			FileUtils.forceDelete(getTmpDir());
			clearDb(new MysqlClean(bean, new LogBean()));
		}
	}

	@Test
	public void test_hhdb() throws Exception {
		DBTypeEnum type = DBTypeEnum.hhdb;
		JdbcBean bean = FrameTestUtil.getJdbcBean(type);
		try {
			System.out.println("1.生成文件数据===========================");
			genFileData(type);
			System.out.println("2.开始清空数据库===========================");
			// HHsqlClean is the only cleaner here built with a third argument. False is passed in
			// all three calls, so the test never exercises the true setting.
			clearDb(new HHsqlClean(bean, new LogBean(), false));
			System.out.println("3.导入文件数据===========================");
			impFileData2Db(bean);
			System.out.println("4.再次清空数据库===========================");
			clearDb(new HHsqlClean(bean, new LogBean(), false));
			System.out.println("5.再次导入文件数据===========================");
			impFileData2Db(bean);
		} finally {
			System.out.println("清理测试痕迹===========================");
			FileUtils.forceDelete(getTmpDir());
			clearDb(new HHsqlClean(bean, new LogBean(), false));
		}
	}

	@Test
	public void test_sqlserver() throws Exception {
		// This constant picks sqlserver.tar.gz and the connection settings that SqlServerClean and
		// ImpAllTool both receive.
		DBTypeEnum type = DBTypeEnum.sqlserver;
		JdbcBean bean = FrameTestUtil.getJdbcBean(type);
		try {
			System.out.println("1.生成文件数据===========================");
			genFileData(type);
			System.out.println("2.开始清空数据库===========================");
			clearDb(new SqlServerClean(bean, new LogBean()));
			System.out.println("3.导入文件数据===========================");
			impFileData2Db(bean);
			System.out.println("4.再次清空数据库===========================");
			clearDb(new SqlServerClean(bean, new LogBean()));
			System.out.println("5.再次导入文件数据===========================");
			impFileData2Db(bean);
		} finally {
			System.out.println("清理测试痕迹===========================");
			FileUtils.forceDelete(getTmpDir());
			clearDb(new SqlServerClean(bean, new LogBean()));
		}
	}

	@Test
	public void test_db2() throws Exception {
		// One JdbcBean is shared by all three cleaners and both imports, so every pass works
		// against the same Db2 database.
		DBTypeEnum type = DBTypeEnum.db2;
		JdbcBean bean = FrameTestUtil.getJdbcBean(type);
		try {
			System.out.println("1.生成文件数据===========================");
			genFileData(type);
			System.out.println("2.开始清空数据库===========================");
			clearDb(new Db2Clean(bean, new LogBean()));
			System.out.println("3.导入文件数据===========================");
			impFileData2Db(bean);
			System.out.println("4.再次清空数据库===========================");
			clearDb(new Db2Clean(bean, new LogBean()));
			System.out.println("5.再次导入文件数据===========================");
			impFileData2Db(bean);
		} finally {
			System.out.println("清理测试痕迹===========================");
			FileUtils.forceDelete(getTmpDir());
			clearDb(new Db2Clean(bean, new LogBean()));
		}
	}

	@Test
	public void test_oscar() throws Exception {
		// The numbered banners 1 to 5 let a failure in the console output be placed at the step
		// that threw.
		DBTypeEnum type = DBTypeEnum.oscar;
		JdbcBean bean = FrameTestUtil.getJdbcBean(type);
		try {
			System.out.println("1.生成文件数据===========================");
			genFileData(type);
			System.out.println("2.开始清空数据库===========================");
			clearDb(new OscarClean(bean, new LogBean()));
			System.out.println("3.导入文件数据===========================");
			impFileData2Db(bean);
			System.out.println("4.再次清空数据库===========================");
			clearDb(new OscarClean(bean, new LogBean()));
			System.out.println("5.再次导入文件数据===========================");
			impFileData2Db(bean);
		} finally {
			System.out.println("清理测试痕迹===========================");
			FileUtils.forceDelete(getTmpDir());
			clearDb(new OscarClean(bean, new LogBean()));
		}
	}

	@Test
	public void test_kingbase() throws Exception {
		// clearDb waits for the cleaner thread, checking each second, so an import never starts
		// while a clean is still running.
		DBTypeEnum type = DBTypeEnum.kingbase;
		JdbcBean bean = FrameTestUtil.getJdbcBean(type);
		try {
			System.out.println("1.生成文件数据===========================");
			genFileData(type);
			System.out.println("2.开始清空数据库===========================");
			clearDb(new KingbaseClean(bean, new LogBean()));
			System.out.println("3.导入文件数据===========================");
			impFileData2Db(bean);
			System.out.println("4.再次清空数据库===========================");
			clearDb(new KingbaseClean(bean, new LogBean()));
			System.out.println("5.再次导入文件数据===========================");
			impFileData2Db(bean);
		} finally {
			System.out.println("清理测试痕迹===========================");
			FileUtils.forceDelete(getTmpDir());
			clearDb(new KingbaseClean(bean, new LogBean()));
		}
	}

	@Test
	public void test_dm() throws Exception {
		// genFileData runs only once, so both imports depend on what remains in clean_test after
		// the first import.
		DBTypeEnum type = DBTypeEnum.dm;
		JdbcBean bean = FrameTestUtil.getJdbcBean(type);
		try {
			System.out.println("1.生成文件数据===========================");
			genFileData(type);
			System.out.println("2.开始清空数据库===========================");
			clearDb(new DmClean(bean, new LogBean()));
			System.out.println("3.导入文件数据===========================");
			impFileData2Db(bean);
			System.out.println("4.再次清空数据库===========================");
			clearDb(new DmClean(bean, new LogBean()));
			System.out.println("5.再次导入文件数据===========================");
			impFileData2Db(bean);
		} finally {
			System.out.println("清理测试痕迹===========================");
			FileUtils.forceDelete(getTmpDir());
			clearDb(new DmClean(bean, new LogBean()));
		}
	}

	@Test
	public void test_hive() throws Exception {
		// HiveClean is passed as an AbsClean, so clearDb runs it on its own thread like every
		// other cleaner.
		DBTypeEnum type = DBTypeEnum.hive;
		JdbcBean bean = FrameTestUtil.getJdbcBean(type);
		try {
			System.out.println("1.生成文件数据===========================");
			genFileData(type);
			System.out.println("2.开始清空数据库===========================");
			clearDb(new HiveClean(bean, new LogBean()));
			System.out.println("3.导入文件数据===========================");
			impFileData2Db(bean);
			System.out.println("4.再次清空数据库===========================");
			clearDb(new HiveClean(bean, new LogBean()));
			System.out.println("5.再次导入文件数据===========================");
			impFileData2Db(bean);
		} finally {
			System.out.println("清理测试痕迹===========================");
			FileUtils.forceDelete(getTmpDir());
			clearDb(new HiveClean(bean, new LogBean()));
		}
	}

	@Test
	public void test_mongodb() throws Exception {
		// The MongoDB connection is also carried as a JdbcBean from FrameTestUtil, and the archive
		// read is mongodb.tar.gz.
		DBTypeEnum type = DBTypeEnum.mongodb;
		JdbcBean bean = FrameTestUtil.getJdbcBean(type);
		try {
			System.out.println("1.生成文件数据===========================");
			genFileData(type);
			System.out.println("2.开始清空数据库===========================");
			clearDb(new MongoDbClean(bean, new LogBean()));
			System.out.println("3.导入文件数据===========================");
			impFileData2Db(bean);
			System.out.println("4.再次清空数据库===========================");
			clearDb(new MongoDbClean(bean, new LogBean()));
			System.out.println("5.再次导入文件数据===========================");
			impFileData2Db(bean);
		} finally {
			System.out.println("清理测试痕迹===========================");
			FileUtils.forceDelete(getTmpDir());
			clearDb(new MongoDbClean(bean, new LogBean()));
		}
	}

	@Test
	public void test_informix() throws Exception {
		// Like the other tests, this one can run alone, since it unpacks its own archive and first
		// empties the shared clean_test directory.
		DBTypeEnum type = DBTypeEnum.informix;
		JdbcBean bean = FrameTestUtil.getJdbcBean(type);
		try {
			System.out.println("1.生成文件数据===========================");
			genFileData(type);
			System.out.println("2.开始清空数据库===========================");
			clearDb(new InformixClean(bean, new LogBean()));
			System.out.println("3.导入文件数据===========================");
			impFileData2Db(bean);
			System.out.println("4.再次清空数据库===========================");
			clearDb(new InformixClean(bean, new LogBean()));
			System.out.println("5.再次导入文件数据===========================");
			impFileData2Db(bean);
		} finally {
			System.out.println("清理测试痕迹===========================");
			FileUtils.forceDelete(getTmpDir());
			clearDb(new InformixClean(bean, new LogBean()));
		}
	}

}
