/*
 * A Spring Batch tasklet that drops the work table named by preparetable (default batch_prepare)
 * from the schema database, if sysobjects lists it. Its schema must match the toschema that
 * BatchDbPrepare wrote to.
 */
package norbeza.core.internal.support.batch;

import norbeza.core.util.LogUtil;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.jdbc.core.JdbcTemplate;

public class BatchDbClean implements Tasklet{
	private JdbcTemplate jdbcTemplate = null;
	private String schema;
	private String preparetable;
	
	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		// The default is written back into the field, so the getter returns batch_prepare after a
		// run with no table set.
		preparetable = (preparetable==null || "".equals(preparetable)) ? "batch_prepare" : preparetable;
		String table = this.schema + "..sysobjects";
		String copyTableName=this.schema+ "..";
		copyTableName += preparetable;
		StringBuffer sql=new StringBuffer();
		// With schema "work" and the default, this gives: IF EXISTS (select * from
		// work..sysobjects where name ='batch_prepare') drop table work..batch_prepare
		sql.append("IF EXISTS (select * from "+  table + " where name ='" + preparetable +"')");
		sql.append(" drop table "+copyTableName);
		
		jdbcTemplate.execute(sql.toString());
		LogUtil.getLogger().info(" clean ok");
		// Spring Batch treats a null status as finished, so the step runs once.
		return null;
	}
	
	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getPreparetable() {
		return preparetable;
	}

	public void setPreparetable(String preparetable) {
		this.preparetable = preparetable;
	}
	
}
