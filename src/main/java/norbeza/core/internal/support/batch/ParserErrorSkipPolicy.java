/*
 * A skip policy that skips only FlatFileParseException, and only when enabled. It logs the bad
 * input line to the MQ sync log.
 */
package norbeza.core.internal.support.batch;

import norbeza.core.util.LogUtil;

import org.springframework.batch.core.step.skip.SkipLimitExceededException;
import org.springframework.batch.core.step.skip.SkipPolicy;
import org.springframework.batch.item.file.FlatFileParseException;

public class ParserErrorSkipPolicy implements SkipPolicy{
	private boolean enable=false;
	private final static String tag="input=[";
	
	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public boolean shouldSkip(Throwable t, int skipCount) throws SkipLimitExceededException {
		// enable defaults to false, so every failure stops the step until it is set.
		if(!enable)return false;
		
		if(t instanceof FlatFileParseException){
			String msg=t.getMessage();
			int i=msg.indexOf(tag);
			// For a message ending "input=[a,b]", this keeps "a,b" by dropping the tag and the
			// final character.
			msg=msg.substring(i+tag.length(), msg.length()-1);
			LogUtil.getMqSyncLog().error(msg);
			
			// skipCount is not checked, so skipped lines have no limit here.
			return true;
		}else {
			return false;
		}
	}

}
