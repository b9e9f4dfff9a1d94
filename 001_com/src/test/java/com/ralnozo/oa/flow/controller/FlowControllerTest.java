package com.ralnozo.oa.flow.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnozo.oa.FlowTest;

import java.util.Map;

import org.junit.Test;

/**
 * The flow designer's jobs (FlowController), on forms published through the form designer.
 */
public class FlowControllerTest extends FlowTest {

	@Test
	public void aUsableFlowFromTheFixtureStartsWorkOnItsForm() throws Exception {
		login();
		String lee = newUser("lee");
		Form form = publishForm("请假单", "textfield:申请人", "numberfield:天数", "datefield:日期", "textarea:意见");
		assertEquals("[申请人, 天数, 日期, 意见]", form.fields.keySet().toString());
		assertEquals("[text01, number01, date01, longtext01]", form.fields.values().toString());
		String flowId = usableFlow("请假", form, lee);
		Map<String, Object> work = JSON.readValue((String) call("workController", "createWork", Long.valueOf(flowId)),
				Map.class);
		assertEquals("请假", work.get("title"));
		assertTrue(String.valueOf(work.get("items")).contains("text01"));
	}
}
