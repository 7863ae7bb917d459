package com.bellator.nr3akom.Ui.Adapter;

/**
 * Only the type of a field that is never assigned (RegisterCompanyOneActivity).
 */
public class ExpandableInsuranceListAdapter {
}
