/*
 * A Spring Batch tasklet that rebuilds a work copy of schema..table in toschema..preparetable
 * (default batch_prepare). It first drops any existing copy. It then runs a select-into that adds
 * an identity column id, with an optional filter. Only one filter applies: trainNo if it is set,
 * otherwise trainCode. BatchDbClean later drops the same table.
 */
package norbeza.core.internal.support.batch;

import norbeza.core.util.LogUtil;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.jdbc.core.JdbcTemplate;

public class BatchDbPrepare implements Tasklet{
	private String table;
	private String schema;
	private String toschema;
	private JdbcTemplate jdbcTemplate = null;
	private String preparetable;
	private String trainNo;
	private String trainCode;

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		preparetable = (preparetable==null || "".equals(preparetable)) ? "batch_prepare" : preparetable;
		LogUtil.getLogger().info(this.table+" prepare...");
		// This local shadows the field: the sysobjects lookup uses the target database, while
		// this.table is used as the source table name.
		String table = toschema + "..sysobjects";
		String datatable=this.schema+ ".." + this.table;
		String copyTableName=toschema+ ".." + preparetable;
		StringBuffer sql=new StringBuffer();
		sql.append("IF EXISTS (select * from "+  table + " where name ='" + preparetable +"')");
		sql.append(" drop table "+copyTableName);
		
		// The drop must come first, because select-into creates its target and fails if that table
		// already exists.
		jdbcTemplate.execute(sql.toString());
		// identity(10) adds a numbered id column in front of the copied columns, so each copied
		// row gets a number.
		sql=new StringBuffer("select id=identity(10),* into ");
		sql.append(copyTableName).append(" from " + datatable);
		
		// quotes in filter values are doubled so they stay inside the SQL literal
		if(trainNo!=null && !trainNo.isEmpty()){
			// LIKE is used, so wildcards pass through: trainNo "G1%" gives where train_no like
			// 'G1%', which matches every train number starting with G1.
			sql.append(" where train_no like '"+trainNo.replace("'", "''")+"'");
		}else if(trainCode!=null &&!trainCode.isEmpty()){
			sql.append(" where train_code like '"+trainCode.replace("'", "''")+"'");
		}
		
		jdbcTemplate.execute(sql.toString());
		
		LogUtil.getLogger().info(this.table+" prepare ok");
		return null;
	}
	
	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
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

	public String getToschema() {
		return toschema;
	}

	public void setToschema(String toschema) {
		this.toschema = toschema;
	}

	public String getPreparetable() {
		return preparetable;
	}

	public void setPreparetable(String preparetable) {
		this.preparetable = preparetable;
	}

	public String getTrainNo() {
		return trainNo;
	}

	public void setTrainNo(String trainNo) {
		this.trainNo = trainNo;
	}

	public String getTrainCode() {
		return trainCode;
	}

	public void setTrainCode(String trainCode) {
		this.trainCode = trainCode;
	}
	
}
