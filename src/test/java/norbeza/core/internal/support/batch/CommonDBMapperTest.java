/*
 * Checks that CommonDBMapper, set as the row mapper of a JDBC cursor reader, turns ORDERS rows
 * into Order objects. The test builds an in-memory H2 table and runs the reader in a one-step
 * chunk job backed by an in-memory job repository. It collects everything the writer receives and
 * checks the job status, the row count and the fields of the second row. Order is registered first
 * because the mapper works from the registered domains. The mapper is given the table name in
 * lower case, yet the annotation says ORDERS, and the casts below still need it to resolve to
 * Order.
 */
package norbeza.core.internal.support.batch;

import static org.junit.Assert.assertEquals;

import norbeza.core.internal.support.domain.DomainRegistry;
import norbeza.core.test.Order;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.support.MapJobRepositoryFactoryBean;
import org.springframework.batch.item.database.JdbcCursorItemReader;
import org.springframework.batch.support.transaction.ResourcelessTransactionManager;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class CommonDBMapperTest {

	@Test
	public void mapsRowsToDomainOfRegion() throws Exception {
		DomainRegistry.registerDomain(Order.class);
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the JdbcTemplate's connection
		// closes. Without it, the table would be gone before the reader opens its own connection.
		DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:h2:mem:export;DB_CLOSE_DELAY=-1");
		// The second row's amount is the integer literal 3 stored in a double column, so it is
		// later compared as 3.0.
		new JdbcTemplate(ds).execute("create table ORDERS (ID int, NAME varchar(9), AMOUNT double);"
				+ "insert into ORDERS values (1, 'apple', 2.5), (2, 'pear', 3)");
		CommonDBMapper mapper = new CommonDBMapper();
		mapper.setTableName("orders");
		JdbcCursorItemReader<Object> reader = new JdbcCursorItemReader<Object>();
		reader.setDataSource(ds);
		// Ordering by ID makes out.get(1) the pear row with ID 2.
		reader.setSql("select * from ORDERS order by ID");
		reader.setRowMapper(mapper);
		List<Object> out = new ArrayList<Object>();
		ResourcelessTransactionManager tm = new ResourcelessTransactionManager();
		// The map-based repository with a resourceless transaction manager needs no database of
		// its own for job metadata.
		JobRepository repo = new MapJobRepositoryFactoryBean(tm).getObject();
		StepExecution se = repo.createJobExecution("j", new JobParameters()).createStepExecution("s");
		// The step execution is stored before execute so the step can record its progress against
		// it.
		repo.add(se);
		// A chunk size of 10 exceeds the two rows, so both items arrive in a single write and are
		// appended to out.
		new StepBuilderFactory(repo, tm).get("s").<Object, Object> chunk(10).reader(reader)
				.writer(out::addAll).build().execute(se);
		assertEquals(BatchStatus.COMPLETED, se.getStatus());
		assertEquals(2, out.size());
		Order o = (Order) out.get(1);
		assertEquals(Integer.valueOf(2), o.getId());
		assertEquals("pear", o.getName());
		assertEquals(3.0, o.getAmount(), 0);
	}
}
