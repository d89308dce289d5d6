/*
 * Tests for the home cards that list guarantee contracts and guarantee letters, given or received,
 * that are nearing expiry. Each test stores bills with FormData and opens a card with FormHost. It
 * then picks a window in expireday, clicks refresh_btn and reads the bill numbers from the card's
 * entryentity grid. All dates are offsets from the run day, so which window holds which contract
 * is worked out at run time. The letter test also checks that a card lists nothing for entities
 * the user has no rights on.
 */
package kd.tmc.gm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.tmc.gm.formplugin.FormData;

/** The expiry cards: window choices, refused input, the bill links and which bills count as due. */
class ExpireWarnCardTest {

    /**
     * Read once when the class loads; every due date below is an offset from it.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @BeforeEach
    void reset() {
        FormData.reset();
    }

    @Test
    void eachWindowFillsTheGridWithTheContractsDue() {
        FormData.grant("gm_guaranteecontract", FormData.ORG);
        // Four contracts: A due today, B next Monday, C at the end of next month, D a month ago;
        // on open the grid holds A only.
        LocalDate nextMonday = TODAY.with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        LocalDate endOfNextMonth = TODAY.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth());
        Object today = contract("A", TODAY);
        contract("B", nextMonday);
        contract("C", endOfNextMonth);
        contract("D", TODAY.minusMonths(1));
        FormHost card = FormHost.openNew("gm_guarcontractexpirewarn");
        assertEquals(List.of("A"), billNos(card));

        assertEquals(List.of("A"), window(card, "thisweek"));
        assertEquals(List.of("B"), window(card, "nextweek"));
        // Whether next Monday is still in this month decides if B falls in the this-month or
        // next-month window; late in a month, Monday can land in the next one.
        boolean mondayThisMonth = nextMonday.getMonth() == TODAY.getMonth();
        assertEquals(mondayThisMonth ? List.of("A", "B") : List.of("A"), window(card, "thismonth"));
        assertEquals(mondayThisMonth ? List.of("C") : List.of("B", "C"), window(card, "nextmonth"));
        // Seven days ahead covers today and next Monday, which is at most seven days away, giving
        // A and B.
        card.setValue("day", 7);
        assertEquals(List.of("A", "B"), window(card, "customday"));
        // With only an end date of today set, the range also takes in the past contract D.
        card.setValue("custexpireenddate", date(TODAY));
        assertEquals(List.of("A", "D"), window(card, "customrange"));

        // The link on row 0, contract A, opens that contract by its stored id in view mode.
        card.hyperLinkClick("billno", 0);
        BillShowParameter shown = (BillShowParameter) card.getView().getShownForms().get(0);
        assertEquals("gm_guaranteecontract", shown.getFormId());
        assertEquals(today, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }

    @Test
    void badRangeOrDayIsRefusedAndTheGridKept() {
        FormData.grant("gm_guaranteecontract", FormData.ORG);
        contract("A", TODAY);
        FormHost card = FormHost.openNew("gm_guarcontractexpirewarn");
        // Four refreshes with bad input, each adding one tip: custom day with no day, a day of
        // 366, a range with no end date, and a start date after the end date.
        card.setValue("expireday", "customday");
        assertTrue(card.getView().isMustInput("day"));
        card.click("refresh_btn");
        card.setValue("day", 366);
        card.click("refresh_btn");
        card.setValue("expireday", "customrange");
        assertFalse(card.getView().isMustInput("day"));
        card.click("refresh_btn");
        card.setValue("custexpireenddate", date(TODAY));
        card.setValue("custexpirestartdate", date(TODAY.plusDays(1)));
        card.click("refresh_btn");

        // The grid still shows A from the opening load, so refused refreshes leave it unchanged.
        assertEquals(List.of("提前预警天数必填且为小于等于365正整数。", "提前预警天数必填且为小于等于365正整数。",
                "截止日期必填。", "起始日期不能大于截止日期。"), card.getView().getTips());
        assertEquals(List.of("A"), billNos(card));
    }

    @Test
    void lettersDueExceptCancelledClaimedOrUnauditedAndOnlyWithPermission() {
        // The card opened before any grant stays empty even after refresh; letters appear only on
        // cards opened after rights on both entities are granted.
        FormHost card = FormHost.openNew("gm_guarletterexpirewarn");
        letter("gm_letterofguarantee", "L-A", "C", "registered");
        assertEquals(List.of(), billNos(card));
        card.click("refresh_btn");
        assertEquals(List.of(), billNos(card));

        // L-B is cancelled, L-C claimed and L-D unaudited (status B), so only L-A is listed; on
        // the received side the claimed R-B is dropped.
        FormData.grant("gm_letterofguarantee", FormData.ORG);
        FormData.grant("gm_receiveletter", FormData.ORG);
        letter("gm_letterofguarantee", "L-B", "C", "cancelled");
        letter("gm_letterofguarantee", "L-C", "C", "claimed");
        letter("gm_letterofguarantee", "L-D", "B", "registered");
        Object received = letter("gm_receiveletter", "R-A", "C", "registered");
        letter("gm_receiveletter", "R-B", "C", "claimed");
        assertEquals(List.of("L-A"), billNos(FormHost.openNew("gm_guarletterexpirewarn")));

        FormHost receive = FormHost.openNew("gm_guarreceiveexpirewarn");
        assertEquals(List.of("R-A"), billNos(receive));
        receive.hyperLinkClick("billno", 0);
        BillShowParameter shown = (BillShowParameter) receive.getView().getShownForms().get(0);
        assertEquals(List.of("gm_receiveletter", received), List.of(shown.getFormId(), shown.getPkId()));
    }

    /**
     * Sets a window, refreshes, and returns the grid's bill numbers in grid order.
     */
    private static List<String> window(FormHost card, String choice) {
        card.setValue("expireday", choice);
        card.click("refresh_btn");
        return billNos(card);
    }

    private static List<String> billNos(FormHost card) {
        List<String> billNos = new ArrayList<>();
        card.getModel().getEntryEntity("entryentity").forEach(row -> billNos.add(row.getString("billno")));
        return billNos;
    }

    /**
     * Stores an audited, in-progress contract in the current org and CNY whose term runs one year
     * up to the given end date; returns its id for link checks.
     */
    private static Object contract(String billNo, LocalDate endDate) {
        return FormData.save("gm_guaranteecontract", "billno", billNo, "billstatus", "C",
                "bizstatus", "doing", "org", FormData.ORG, "currency", FormData.CNY,
                "amount", new BigDecimal("1000"), "begindate", date(endDate.minusYears(1)), "enddate", date(endDate),
                "guaranteeorgtext", "Org A", "guaranteedorgtext", "Org B", "creditortext", "Bank").getPkValue();
    }

    /** A letter (given or received) in the current org, due today. */
    private static Object letter(String entity, String billNo, String billStatus, String bizStatus) {
        DynamicObject letter = FormData.save(entity, "billno", billNo, "billstatus", billStatus,
                "bizstatus", bizStatus, "applyorg", FormData.ORG, "currency", FormData.CNY,
                "amount", new BigDecimal("500"), "startdate", date(TODAY.minusYears(1)), "expiredate", date(TODAY),
                "textbeneficiary", "Buyer");
        return letter.getPkValue();
    }

    private static Date date(LocalDate day) {
        // Midnight of the given day in the JVM's default zone.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
