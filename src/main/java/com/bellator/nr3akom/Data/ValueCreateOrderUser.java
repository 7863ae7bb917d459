package com.bellator.nr3akom.Data;

import com.bellator.nr3akom.Model.ImagesUp;

import java.util.ArrayList;
import java.util.List;

/**
 * The patient's new-order draft, kept while they move between the order screens and cleared once
 * the order is sent.
 */
public class ValueCreateOrderUser {
    public static int _service_section_id;
    public static int _service_id;
    public static int _facitities_id;
    public static String _service_name;
    public static String _service_section_name;
    public static String _facitities_name;
    public static String _notes;
    public static String _Doctor_id;
    public static String _Doctor_name;
    public static String _dateBooking;
    /**
     * The facility's doctors as a JSON list of Select, for the doctor picker.
     */
    public static String _StingsDoctorList;
    public static List<ImagesUp> _imageList = new ArrayList<>();
}
