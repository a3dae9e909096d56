package com.adventnet.servicedesk;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.HashMap;

/**
 * Holds user-defined field values as String properties in numbered families. udfName and
 * assetudfName run 1 to 44, UDF_CHAR 1 to 24, UDF_LONG 1 to 10, UDF_DOUBLE 1 to 8, UDF_DATE 1 to
 * 10 and UDF_COST 1 to 4. GUDF_CHAR runs 1 to 24, and GUDF_LONG, GUDF_DOUBLE and GUDF_DATE run 1
 * to 8 each. Every value starts null, and each setter stores its argument unchanged, with no
 * trimming, parsing or validation.
 */
public class UDFForm extends ActionForm implements Cloneable
{

  /**
   * Starts as an empty map, so a fresh form never returns null from the getter. setWorkOrderUDFMap
   * can still replace it with null, since it stores whatever it is given.
   */
  private HashMap workOrderUDFMap = new HashMap();

  /**
   * Returns the live map, not a copy. Entries the caller adds or removes change this form's state.
   */
  public HashMap getWorkOrderUDFMap(){
    return workOrderUDFMap;
  }
  /**
   * Keeps a reference to the caller's map rather than copying it. Later changes made through
   * either reference are visible to both.
   */
  public void setWorkOrderUDFMap(HashMap workOrderUDFMap) {
    this.workOrderUDFMap = workOrderUDFMap;
  }



  /**
   * Same rules as workOrderUDFMap: empty but non-null at start, replaced by reference and returned
   * live. It is a raw HashMap, so keys and values are unchecked Objects and callers must cast what
   * they read.
   */
  private HashMap udfMap = new HashMap();

  public HashMap getUdfMap() {
    return udfMap;
  }
  public void setUdfMap(HashMap udfMap) {
    this.udfMap = udfMap;
  }


  /**
   * Numbered 1 to 44 with no gaps. The number is part of the accessor name, so a udfName property
   * exists only for those 44 values.
   */
  private String udfName1 = null;





  /**
   * Returns null until set. Passing null to the setter puts the slot back into that initial state.
   */
  public String getUdfName1() {
      return udfName1;
  }




  public void setUdfName1(String udfName1) {
      this.udfName1 = udfName1;
  }



  private String udfName2 = null;

  public String getUdfName2() {
      return udfName2;
  }

  public void setUdfName2(String udfName2) {
      this.udfName2 = udfName2;
  }




  private String udfName3 = null;

  public String getUdfName3() {
      return udfName3;
  }

  public void setUdfName3(String udfName3) {
      this.udfName3 = udfName3;
  }



  private String udfName4 = null;


  public String getUdfName4() {
      return udfName4;
  }

  public void setUdfName4(String udfName4) {
      this.udfName4 = udfName4;
  }
  private String udfName5 = null;






  public String getUdfName5() {
      return udfName5;
  }

  public void setUdfName5(String udfName5) {
      this.udfName5 = udfName5;
  }

  private String udfName6 = null;





  public String getUdfName6() {
      return udfName6;
  }




  public void setUdfName6(String udfName6) {
      this.udfName6 = udfName6;
  }




  private String udfName7 = null;


  public String getUdfName7() {
      return udfName7;
  }



  public void setUdfName7(String udfName7) {
      this.udfName7 = udfName7;
  }






  private String udfName8 = null;




  public String getUdfName8() {
      return udfName8;
  }



  public void setUdfName8(String udfName8) {
      this.udfName8 = udfName8;
  }


  private String udfName9 = null;


  public String getUdfName9() {
      return udfName9;
  }

  public void setUdfName9(String udfName9) {
      this.udfName9 = udfName9;
  }

  private String udfName10 = null;

  public String getUdfName10() {
      return udfName10;
  }

  public void setUdfName10(String udfName10) {
      this.udfName10 = udfName10;
  }



  private String udfName11 = null;


  public String getUdfName11() {
      return udfName11;
  }



  public void setUdfName11(String udfName11) {
      this.udfName11 = udfName11;
  }






  private String udfName12 = null;



  public String getUdfName12() {
      return udfName12;
  }


  public void setUdfName12(String udfName12) {
      this.udfName12 = udfName12;
  }




  private String udfName13 = null;



  public String getUdfName13() {
      return udfName13;
  }


  public void setUdfName13(String udfName13) {
      this.udfName13 = udfName13;
  }





  private String udfName14 = null;



  public String getUdfName14() {
      return udfName14;
  }


  public void setUdfName14(String udfName14) {
      this.udfName14 = udfName14;
  }




  private String udfName15 = null;


  public String getUdfName15() {
      return udfName15;
  }




  public void setUdfName15(String udfName15) {
      this.udfName15 = udfName15;
  }




  private String udfName16 = null;



  public String getUdfName16() {
      return udfName16;
  }




  public void setUdfName16(String udfName16) {
      this.udfName16 = udfName16;
  }




  private String udfName17 = null;



  public String getUdfName17() {
      return udfName17;
  }



  public void setUdfName17(String udfName17) {
      this.udfName17 = udfName17;
  }





  private String udfName18 = null;


  public String getUdfName18() {
      return udfName18;
  }


  public void setUdfName18(String udfName18) {
      this.udfName18 = udfName18;
  }




  private String udfName19 = null;






  public String getUdfName19() {
      return udfName19;
  }



  public void setUdfName19(String udfName19) {
      this.udfName19 = udfName19;
  }





  private String udfName20 = null;


  public String getUdfName20() {
      return udfName20;
  }



  public void setUdfName20(String udfName20) {
      this.udfName20 = udfName20;
  }





  private String udfName21 = null;


  public String getUdfName21() {
      return udfName21;
  }


  public void setUdfName21(String udfName21) {
      this.udfName21 = udfName21;
  }




  private String udfName22 = null;


  public String getUdfName22() {
      return udfName22;
  }


  public void setUdfName22(String udfName22) {
      this.udfName22 = udfName22;
  }




  private String udfName23 = null;



  public String getUdfName23() {
      return udfName23;
  }




  public void setUdfName23(String udfName23) {
      this.udfName23 = udfName23;
  }





  private String udfName24 = null;


  public String getUdfName24() {
      return udfName24;
  }



  public void setUdfName24(String udfName24) {
      this.udfName24 = udfName24;
  }


  private String udfName25 = null;


  public String getUdfName25() {
      return udfName25;
  }



  public void setUdfName25(String udfName25) {
      this.udfName25 = udfName25;
  }





  private String udfName26 = null;





  public String getUdfName26() {
      return udfName26;
  }


  public void setUdfName26(String udfName26) {
      this.udfName26 = udfName26;
  }




  private String udfName27 = null;



  public String getUdfName27() {
      return udfName27;
  }



  public void setUdfName27(String udfName27) {
      this.udfName27 = udfName27;
  }





  private String udfName28 = null;




  public String getUdfName28() {
      return udfName28;
  }




  public void setUdfName28(String udfName28) {
      this.udfName28 = udfName28;
  }





  private String udfName29 = null;

  public String getUdfName29() {
      return udfName29;
  }

  public void setUdfName29(String udfName29) {
      this.udfName29 = udfName29;
  }



  private String udfName30 = null;


  public String getUdfName30() {
      return udfName30;
  }


  public void setUdfName30(String udfName30) {
      this.udfName30 = udfName30;
  }





  private String udfName31 = null;

  public String getUdfName31() {
      return udfName31;
  }



  public void setUdfName31(String udfName31) {
      this.udfName31 = udfName31;
  }





  private String udfName32 = null;


  public String getUdfName32() {
      return udfName32;
  }


  public void setUdfName32(String udfName32) {
      this.udfName32 = udfName32;
  }





  private String udfName33 = null;





  public String getUdfName33() {
      return udfName33;
  }


  public void setUdfName33(String udfName33) {
      this.udfName33 = udfName33;
  }





  private String udfName34 = null;




  public String getUdfName34() {
      return udfName34;
  }


  public void setUdfName34(String udfName34) {
      this.udfName34 = udfName34;
  }




  private String udfName35 = null;

  public String getUdfName35() {
      return udfName35;
  }




  public void setUdfName35(String udfName35) {
      this.udfName35 = udfName35;
  }





  private String udfName36 = null;


  public String getUdfName36() {
      return udfName36;
  }


  public void setUdfName36(String udfName36) {
      this.udfName36 = udfName36;
  }





  private String udfName37 = null;


  public String getUdfName37() {
      return udfName37;
  }


  public void setUdfName37(String udfName37) {
      this.udfName37 = udfName37;
  }





  private String udfName38 = null;


  public String getUdfName38() {
      return udfName38;
  }


  public void setUdfName38(String udfName38) {
      this.udfName38 = udfName38;
  }





  private String udfName39 = null;





  public String getUdfName39() {
      return udfName39;
  }


  public void setUdfName39(String udfName39) {
      this.udfName39 = udfName39;
  }




  private String udfName40 = null;


  public String getUdfName40() {
      return udfName40;
  }

  public void setUdfName40(String udfName40) {
      this.udfName40 = udfName40;
  }





  private String udfName41 = null;

  public String getUdfName41() {
      return udfName41;
  }


  public void setUdfName41(String udfName41) {
      this.udfName41 = udfName41;
  }





  private String udfName42 = null;



  public String getUdfName42() {
      return udfName42;
  }


  public void setUdfName42(String udfName42) {
      this.udfName42 = udfName42;
  }




  private String udfName43 = null;



  public String getUdfName43() {
      return udfName43;
  }


  public void setUdfName43(String udfName43) {
      this.udfName43 = udfName43;
  }





  private String udfName44 = null;

  public String getUdfName44() {
      return udfName44;
  }

  public void setUdfName44(String udfName44) {
      this.udfName44 = udfName44;
  }






  /**
   * assetudfName also runs 1 to 44, parallel to udfName but stored separately. Setting one never
   * touches the other.
   */
  private String assetudfName1 = null;





  public String getAssetudfName1() {
      return assetudfName1;
  }




  public void setAssetudfName1(String assetudfName1) {
      this.assetudfName1 = assetudfName1;
  }



  private String assetudfName2 = null;

  public String getAssetudfName2() {
      return assetudfName2;
  }

  public void setAssetudfName2(String assetudfName2) {
      this.assetudfName2 = assetudfName2;
  }




  private String assetudfName3 = null;

  public String getAssetudfName3() {
      return assetudfName3;
  }

  public void setAssetudfName3(String assetudfName3) {
      this.assetudfName3 = assetudfName3;
  }



  private String assetudfName4 = null;


  public String getAssetudfName4() {
      return assetudfName4;
  }

  public void setAssetudfName4(String assetudfName4) {
      this.assetudfName4 = assetudfName4;
  }
  private String assetudfName5 = null;






  public String getAssetudfName5() {
      return assetudfName5;
  }

  public void setAssetudfName5(String assetudfName5) {
      this.assetudfName5 = assetudfName5;
  }

  private String assetudfName6 = null;





  public String getAssetudfName6() {
      return assetudfName6;
  }




  public void setAssetudfName6(String assetudfName6) {
      this.assetudfName6 = assetudfName6;
  }




  private String assetudfName7 = null;


  public String getAssetudfName7() {
      return assetudfName7;
  }



  public void setAssetudfName7(String assetudfName7) {
      this.assetudfName7 = assetudfName7;
  }






  private String assetudfName8 = null;




  public String getAssetudfName8() {
      return assetudfName8;
  }



  public void setAssetudfName8(String assetudfName8) {
      this.assetudfName8 = assetudfName8;
  }


  private String assetudfName9 = null;


  public String getAssetudfName9() {
      return assetudfName9;
  }

  public void setAssetudfName9(String assetudfName9) {
      this.assetudfName9 = assetudfName9;
  }

  private String assetudfName10 = null;

  public String getAssetudfName10() {
      return assetudfName10;
  }

  public void setAssetudfName10(String assetudfName10) {
      this.assetudfName10 = assetudfName10;
  }



  private String assetudfName11 = null;


  public String getAssetudfName11() {
      return assetudfName11;
  }



  public void setAssetudfName11(String assetudfName11) {
      this.assetudfName11 = assetudfName11;
  }






  private String assetudfName12 = null;



  public String getAssetudfName12() {
      return assetudfName12;
  }


  public void setAssetudfName12(String assetudfName12) {
      this.assetudfName12 = assetudfName12;
  }




  private String assetudfName13 = null;



  public String getAssetudfName13() {
      return assetudfName13;
  }


  public void setAssetudfName13(String assetudfName13) {
      this.assetudfName13 = assetudfName13;
  }





  private String assetudfName14 = null;



  public String getAssetudfName14() {
      return assetudfName14;
  }


  public void setAssetudfName14(String assetudfName14) {
      this.assetudfName14 = assetudfName14;
  }




  private String assetudfName15 = null;


  public String getAssetudfName15() {
      return assetudfName15;
  }




  public void setAssetudfName15(String assetudfName15) {
      this.assetudfName15 = assetudfName15;
  }




  private String assetudfName16 = null;



  public String getAssetudfName16() {
      return assetudfName16;
  }




  public void setAssetudfName16(String assetudfName16) {
      this.assetudfName16 = assetudfName16;
  }




  private String assetudfName17 = null;



  public String getAssetudfName17() {
      return assetudfName17;
  }



  public void setAssetudfName17(String assetudfName17) {
      this.assetudfName17 = assetudfName17;
  }





  private String assetudfName18 = null;


  public String getAssetudfName18() {
      return assetudfName18;
  }


  public void setAssetudfName18(String assetudfName18) {
      this.assetudfName18 = assetudfName18;
  }




  private String assetudfName19 = null;






  public String getAssetudfName19() {
      return assetudfName19;
  }



  public void setAssetudfName19(String assetudfName19) {
      this.assetudfName19 = assetudfName19;
  }





  private String assetudfName20 = null;


  public String getAssetudfName20() {
      return assetudfName20;
  }



  public void setAssetudfName20(String assetudfName20) {
      this.assetudfName20 = assetudfName20;
  }





  private String assetudfName21 = null;


  public String getAssetudfName21() {
      return assetudfName21;
  }


  public void setAssetudfName21(String assetudfName21) {
      this.assetudfName21 = assetudfName21;
  }




  private String assetudfName22 = null;


  public String getAssetudfName22() {
      return assetudfName22;
  }


  public void setAssetudfName22(String assetudfName22) {
      this.assetudfName22 = assetudfName22;
  }




  private String assetudfName23 = null;



  public String getAssetudfName23() {
      return assetudfName23;
  }




  public void setAssetudfName23(String assetudfName23) {
      this.assetudfName23 = assetudfName23;
  }





  private String assetudfName24 = null;


  public String getAssetudfName24() {
      return assetudfName24;
  }



  public void setAssetudfName24(String assetudfName24) {
      this.assetudfName24 = assetudfName24;
  }


  private String assetudfName25 = null;


  public String getAssetudfName25() {
      return assetudfName25;
  }



  public void setAssetudfName25(String assetudfName25) {
      this.assetudfName25 = assetudfName25;
  }





  private String assetudfName26 = null;





  public String getAssetudfName26() {
      return assetudfName26;
  }


  public void setAssetudfName26(String assetudfName26) {
      this.assetudfName26 = assetudfName26;
  }




  private String assetudfName27 = null;



  public String getAssetudfName27() {
      return assetudfName27;
  }



  public void setAssetudfName27(String assetudfName27) {
      this.assetudfName27 = assetudfName27;
  }





  private String assetudfName28 = null;




  public String getAssetudfName28() {
      return assetudfName28;
  }




  public void setAssetudfName28(String assetudfName28) {
      this.assetudfName28 = assetudfName28;
  }





  private String assetudfName29 = null;

  public String getAssetudfName29() {
      return assetudfName29;
  }

  public void setAssetudfName29(String assetudfName29) {
      this.assetudfName29 = assetudfName29;
  }



  private String assetudfName30 = null;


  public String getAssetudfName30() {
      return assetudfName30;
  }


  public void setAssetudfName30(String assetudfName30) {
      this.assetudfName30 = assetudfName30;
  }





  private String assetudfName31 = null;

  public String getAssetudfName31() {
      return assetudfName31;
  }



  public void setAssetudfName31(String assetudfName31) {
      this.assetudfName31 = assetudfName31;
  }





  private String assetudfName32 = null;


  public String getAssetudfName32() {
      return assetudfName32;
  }


  public void setAssetudfName32(String assetudfName32) {
      this.assetudfName32 = assetudfName32;
  }





  private String assetudfName33 = null;





  public String getAssetudfName33() {
      return assetudfName33;
  }


  public void setAssetudfName33(String assetudfName33) {
      this.assetudfName33 = assetudfName33;
  }





  private String assetudfName34 = null;




  public String getAssetudfName34() {
      return assetudfName34;
  }


  public void setAssetudfName34(String assetudfName34) {
      this.assetudfName34 = assetudfName34;
  }




  private String assetudfName35 = null;

  public String getAssetudfName35() {
      return assetudfName35;
  }




  public void setAssetudfName35(String assetudfName35) {
      this.assetudfName35 = assetudfName35;
  }





  private String assetudfName36 = null;


  public String getAssetudfName36() {
      return assetudfName36;
  }


  public void setAssetudfName36(String assetudfName36) {
      this.assetudfName36 = assetudfName36;
  }





  private String assetudfName37 = null;


  public String getAssetudfName37() {
      return assetudfName37;
  }


  public void setAssetudfName37(String assetudfName37) {
      this.assetudfName37 = assetudfName37;
  }





  private String assetudfName38 = null;


  public String getAssetudfName38() {
      return assetudfName38;
  }


  public void setAssetudfName38(String assetudfName38) {
      this.assetudfName38 = assetudfName38;
  }





  private String assetudfName39 = null;





  public String getAssetudfName39() {
      return assetudfName39;
  }


  public void setAssetudfName39(String assetudfName39) {
      this.assetudfName39 = assetudfName39;
  }




  private String assetudfName40 = null;


  public String getAssetudfName40() {
      return assetudfName40;
  }

  public void setAssetudfName40(String assetudfName40) {
      this.assetudfName40 = assetudfName40;
  }





  private String assetudfName41 = null;

  public String getAssetudfName41() {
      return assetudfName41;
  }


  public void setAssetudfName41(String assetudfName41) {
      this.assetudfName41 = assetudfName41;
  }





  private String assetudfName42 = null;



  public String getAssetudfName42() {
      return assetudfName42;
  }


  public void setAssetudfName42(String assetudfName42) {
      this.assetudfName42 = assetudfName42;
  }




  private String assetudfName43 = null;



  public String getAssetudfName43() {
      return assetudfName43;
  }


  public void setAssetudfName43(String assetudfName43) {
      this.assetudfName43 = assetudfName43;
  }





  private String assetudfName44 = null;

  public String getAssetudfName44() {
      return assetudfName44;
  }

  public void setAssetudfName44(String assetudfName44) {
      this.assetudfName44 = assetudfName44;
  }








  /**
   * Under standard JavaBeans naming, getUDF_CHAR1 and setUDF_CHAR1 form a property called
   * UDF_CHAR1, because names whose first two letters are capitals are not lower-cased. The private
   * field name plays no part in this. A field can be renamed freely, but renaming an accessor
   * changes the property name.
   */
  private String udf_char1 = null;
          public void setUDF_CHAR1(String udf_char1) {
                this.udf_char1 = udf_char1;
          }
          public String getUDF_CHAR1() {
                return this.udf_char1;
          }

          private String udf_char2 = null;
          public void setUDF_CHAR2(String udf_char2) {
                this.udf_char2 = udf_char2;
          }
          public String getUDF_CHAR2() {
                return this.udf_char2;
          }

          private String udf_char3 = null;
          public void setUDF_CHAR3(String udf_char3) {
                this.udf_char3 = udf_char3;
          }
          public String getUDF_CHAR3() {
                return this.udf_char3;
          }

          private String udf_char4 = null;
          public void setUDF_CHAR4(String udf_char4) {
                this.udf_char4 = udf_char4;
          }
          public String getUDF_CHAR4() {
                return this.udf_char4;
          }

          private String udf_char5 = null;
          public void setUDF_CHAR5(String udf_char5) {
                this.udf_char5 = udf_char5;
          }
          public String getUDF_CHAR5() {
                return this.udf_char5;
          }

          private String udf_char6 = null;
          public void setUDF_CHAR6(String udf_char6) {
                this.udf_char6 = udf_char6;
          }
          public String getUDF_CHAR6() {
                return this.udf_char6;
          }

          private String udf_char7 = null;
          public void setUDF_CHAR7(String udf_char7) {
                this.udf_char7 = udf_char7;
          }
          public String getUDF_CHAR7() {
                return this.udf_char7;
          }

          private String udf_char8 = null;
          public void setUDF_CHAR8(String udf_char8) {
                this.udf_char8 = udf_char8;
          }
          public String getUDF_CHAR8() {
                return this.udf_char8;
          }

          private String udf_char9 = null;
          public void setUDF_CHAR9(String udf_char9) {
                this.udf_char9 = udf_char9;
          }
          public String getUDF_CHAR9() {
                return this.udf_char9;
          }

          private String udf_char10 = null;
          public void setUDF_CHAR10(String udf_char10) {
                this.udf_char10 = udf_char10;
          }
          public String getUDF_CHAR10() {
                return this.udf_char10;
          }

          private String udf_char11 = null;
          public void setUDF_CHAR11(String udf_char11) {
                this.udf_char11 = udf_char11;
          }
          public String getUDF_CHAR11() {
                return this.udf_char11;
          }

          private String udf_char12 = null;
          public void setUDF_CHAR12(String udf_char12) {
                this.udf_char12 = udf_char12;
          }
          public String getUDF_CHAR12() {
                return this.udf_char12;
          }

          /**
           * From 13 on the fields are named udfcharN instead of udf_charN. The accessors keep the
           * UDF_CHARN pattern, and only they define the property name.
           */
          private String udfchar13 = null;
          public void setUDF_CHAR13(String udfchar13) {
                this.udfchar13 = udfchar13;
          }
          public String getUDF_CHAR13() {
                return this.udfchar13;
          }

          private String udfchar14 = null;
          public void setUDF_CHAR14(String udfchar14) {
                this.udfchar14 = udfchar14;
          }
          public String getUDF_CHAR14() {
                return this.udfchar14;
          }

          private String udfchar15 = null;
          public void setUDF_CHAR15(String udfchar15) {
                this.udfchar15 = udfchar15;
          }
          public String getUDF_CHAR15() {
                return this.udfchar15;
          }

          private String udfchar16 = null;
          public void setUDF_CHAR16(String udfchar16) {
                this.udfchar16 = udfchar16;
          }
          public String getUDF_CHAR16() {
                return this.udfchar16;
          }

          private String udfchar17 = null;
          public void setUDF_CHAR17(String udfchar17) {
                this.udfchar17 = udfchar17;
          }
          public String getUDF_CHAR17() {
                return this.udfchar17;
          }

          private String udfchar18 = null;
          public void setUDF_CHAR18(String udfchar18) {
                this.udfchar18 = udfchar18;
          }
          public String getUDF_CHAR18() {
                return this.udfchar18;
          }

          private String udfchar19 = null;
          public void setUDF_CHAR19(String udfchar19) {
                this.udfchar19 = udfchar19;
          }
          public String getUDF_CHAR19() {
                return this.udfchar19;
          }

          private String udfchar20 = null;
          public void setUDF_CHAR20(String udfchar20) {
                this.udfchar20 = udfchar20;
          }
          public String getUDF_CHAR20() {
                return this.udfchar20;
          }

          private String udfchar21 = null;
          public void setUDF_CHAR21(String udfchar21) {
            this.udfchar21 = udfchar21;
          }
          public String getUDF_CHAR21() {
            return this.udfchar21;
          }

          private String udfchar22 = null;
          public void setUDF_CHAR22(String udfchar22) {
            this.udfchar22 = udfchar22;
          }
          public String getUDF_CHAR22() {
            return this.udfchar22;
          }

          private String udfchar23 = null;
          public void setUDF_CHAR23(String udfchar23) {
            this.udfchar23 = udfchar23;
          }
          public String getUDF_CHAR23() {
            return this.udfchar23;
          }

 private String udfchar24 = null;
          public void setUDF_CHAR24(String udfchar24) {
            this.udfchar24 = udfchar24;
          }
          public String getUDF_CHAR24() {
            return this.udfchar24;
          }


          /**
           * Held as a String despite LONG in the name. Nothing here parses it, so empty,
           * non-numeric or out-of-range text is stored as given. The same holds for the DOUBLE,
           * DATE and COST families below.
           */
          private String udf_long1 = null;
          public void setUDF_LONG1(String udf_long1) {
                this.udf_long1 = udf_long1;
          }
          public String getUDF_LONG1() {
                return this.udf_long1;
          }

          private String udf_long2 = null;
          public void setUDF_LONG2(String udf_long2) {
                this.udf_long2 = udf_long2;
          }
          public String getUDF_LONG2() {
                return this.udf_long2;
          }

          private String udf_long3 = null;
          public void setUDF_LONG3(String udf_long3) {
                this.udf_long3 = udf_long3;
          }
          public String getUDF_LONG3() {
                return this.udf_long3;
          }

          private String udf_long4 = null;
          public void setUDF_LONG4(String udf_long4) {
                this.udf_long4 = udf_long4;
          }
          public String getUDF_LONG4() {
                return this.udf_long4;
          }

          /**
           * Field naming switches to udflongN here, as with the char fields. The property name
           * still comes from setUDF_LONG5 and getUDF_LONG5.
           */
          private String udflong5 = null;
          public void setUDF_LONG5(String udflong5) {
                this.udflong5 = udflong5;
          }
          public String getUDF_LONG5() {
                return this.udflong5;
          }

          private String udflong6 = null;
          public void setUDF_LONG6(String udflong6) {
                this.udflong6 = udflong6;
          }
          public String getUDF_LONG6() {
                return this.udflong6;
          }

          private String udflong7 = null;
          public void setUDF_LONG7(String udflong7) {
                this.udflong7 = udflong7;
          }
          public String getUDF_LONG7() {
                return this.udflong7;
          }

          private String udflong8 = null;
          public void setUDF_LONG8(String udflong8) {
                this.udflong8 = udflong8;
          }
          public String getUDF_LONG8() {
                return this.udflong8;
          }

          private String udflong9 = null;
          public void setUDF_LONG9(String udflong9) {
                this.udflong9 = udflong9;
          }
          public String getUDF_LONG9() {
                return this.udflong9;
          }

          private String udflong10 = null;
          public void setUDF_LONG10(String udflong10) {
                this.udflong10 = udflong10;
          }
          public String getUDF_LONG10() {
                return this.udflong10;
          }

          /**
           * Eight DOUBLE slots, numbered 1 to 8. The field names drop the underscore from 5 on,
           * while the accessor names do not change.
           */
          private String udf_double1 = null;
          public void setUDF_DOUBLE1(String udf_double1) {
                this.udf_double1 = udf_double1;
          }
          public String getUDF_DOUBLE1() {
                return this.udf_double1;
          }

          private String udf_double2 = null;
          public void setUDF_DOUBLE2(String udf_double2) {
                this.udf_double2 = udf_double2;
          }
          public String getUDF_DOUBLE2() {
                return this.udf_double2;
          }

          private String udf_double3 = null;
          public void setUDF_DOUBLE3(String udf_double3) {
                this.udf_double3 = udf_double3;
          }
          public String getUDF_DOUBLE3() {
                return this.udf_double3;
          }

          private String udf_double4 = null;
          public void setUDF_DOUBLE4(String udf_double4) {
                this.udf_double4 = udf_double4;
          }
          public String getUDF_DOUBLE4() {
                return this.udf_double4;
          }

          private String udfdouble5 = null;
          public void setUDF_DOUBLE5(String udfdouble5) {
                this.udfdouble5 = udfdouble5;
          }
          public String getUDF_DOUBLE5() {
                return this.udfdouble5;
          }

          private String udfdouble6 = null;
          public void setUDF_DOUBLE6(String udfdouble6) {
                this.udfdouble6 = udfdouble6;
          }
          public String getUDF_DOUBLE6() {
                return this.udfdouble6;
          }

          private String udfdouble7 = null;
          public void setUDF_DOUBLE7(String udfdouble7) {
                this.udfdouble7 = udfdouble7;
          }
          public String getUDF_DOUBLE7() {
                return this.udfdouble7;
          }

          private String udfdouble8 = null;
          public void setUDF_DOUBLE8(String udfdouble8) {
                this.udfdouble8 = udfdouble8;
          }
          public String getUDF_DOUBLE8() {
                return this.udfdouble8;
          }

          /**
           * Ten DATE slots, each held as text in whatever format the caller passed. No conversion
           * to or from a date type happens in this class.
           */
          private String udf_date1 = null;
          public void setUDF_DATE1(String udf_date1) {
                this.udf_date1 = udf_date1;
          }
          public String getUDF_DATE1() {
                return this.udf_date1;
          }

          private String udf_date2 = null;
          public void setUDF_DATE2(String udf_date2) {
                this.udf_date2 = udf_date2;
          }
          public String getUDF_DATE2() {
                return this.udf_date2;
          }

          private String udf_date3 = null;
          public void setUDF_DATE3(String udf_date3) {
                this.udf_date3 = udf_date3;
          }
          public String getUDF_DATE3() {
                return this.udf_date3;
          }

          private String udf_date4 = null;
          public void setUDF_DATE4(String udf_date4) {
                this.udf_date4 = udf_date4;
          }
          public String getUDF_DATE4() {
                return this.udf_date4;
          }

          private String udfdate5 = null;
          public void setUDF_DATE5(String udfdate5) {
                this.udfdate5 = udfdate5;
          }
          public String getUDF_DATE5() {
                return this.udfdate5;
          }

          private String udfdate6 = null;
          public void setUDF_DATE6(String udfdate6) {
                this.udfdate6 = udfdate6;
          }
          public String getUDF_DATE6() {
                return this.udfdate6;
          }

          private String udfdate7 = null;
          public void setUDF_DATE7(String udfdate7) {
                this.udfdate7 = udfdate7;
          }
          public String getUDF_DATE7() {
                return this.udfdate7;
          }

          private String udfdate8 = null;
          public void setUDF_DATE8(String udfdate8) {
                this.udfdate8 = udfdate8;
          }
          public String getUDF_DATE8() {
                return this.udfdate8;
          }

          private String udfdate9 = null;
          public void setUDF_DATE9(String udfdate9) {
                this.udfdate9 = udfdate9;
          }
          public String getUDF_DATE9() {
                return this.udfdate9;
          }

          private String udfdate10 = null;
          public void setUDF_DATE10(String udfdate10) {
                this.udfdate10 = udfdate10;
          }
          public String getUDF_DATE10() {
                return this.udfdate10;
          }

          /**
           * Four COST slots, numbered 1 to 4. They are also plain Strings, with no numeric check.
           */
          private String udfCost1 = null;
          public void setUDF_COST1(String udfCost1){
            this.udfCost1 = udfCost1;
          }

          public String getUDF_COST1(){
            return this.udfCost1;
          }

          private String udfCost2 = null;
          public void setUDF_COST2(String udfCost2){
            this.udfCost2 = udfCost2;
          }

          public String getUDF_COST2(){
            return this.udfCost2;
          }

          private String udfCost3 = null;
          public void setUDF_COST3(String udfCost3){
            this.udfCost3 = udfCost3;
          }

          public String getUDF_COST3(){
            return this.udfCost3;
          }

          private String udfCost4 = null;
          public void setUDF_COST4(String udfCost4){
            this.udfCost4 = udfCost4;
          }

          public String getUDF_COST4(){
            return this.udfCost4;
          }


          /**
           * Builds the copy through super.clone(), so the copy gets this form's field values
           * without running constructors or field initializers. The String fields can be shared
           * between copies because Strings are immutable. Nothing here copies workOrderUDFMap or
           * udfMap. Whether the clone gets maps of its own depends entirely on super.clone(), so
           * treat them as possibly shared before changing either form's map.
           */
          public Object clone(){
            UDFForm udfForm = null;
            try{
              // The cast holds because super.clone() returns an object of the runtime class.
              // Declaring Cloneable on this class is what lets Object.clone copy the object
              // instead of throwing CloneNotSupportedException, should the call reach it.
              udfForm = (UDFForm)super.clone();
            }catch(Exception e){
              // Any exception from super.clone() is only printed here. The method then returns
              // null, so callers must check the result before using it.
              System.out.println("Exception occuered while cloning of UDFForm");
              e.printStackTrace();
            }
            return udfForm;
          }

          //GUDF fields
          private String gudfchar1 = null;
          /**
           * This family is narrower than the UDF one. CHAR runs 1 to 24, but LONG, DOUBLE and DATE
           * each stop at 8, so there is no GUDF_LONG9, GUDF_LONG10, GUDF_DATE9 or GUDF_DATE10 to
           * match the UDF ones.
           */
          private String gudfchar2 = null;
          private String gudfchar3 = null;
          private String gudfchar4 = null;
          private String gudfchar5 = null;
          private String gudfchar6 = null;
          private String gudfchar7 = null;
          private String gudfchar8 = null;
          private String gudfchar9 = null;
          private String gudfchar10 = null;
          private String gudfchar11 = null;
          private String gudfchar12 = null;
          private String gudfchar13 = null;
          private String gudfchar14 = null;
          private String gudfchar15 = null;
          private String gudfchar16 = null;
          private String gudfchar17 = null;
          private String gudfchar18 = null;
          private String gudfchar19 = null;
          private String gudfchar20 = null;
          private String gudfchar21 = null;
          private String gudfchar22 = null;
          private String gudfchar23 = null;
          private String gudfchar24 = null;
          private String gudflong1 = null;
          private String gudflong2 = null;
          private String gudflong3 = null;
          private String gudflong4 = null;
          private String gudflong5 = null;
          private String gudflong6 = null;
          private String gudflong7 = null;
          private String gudflong8 = null;
          private String gudf_double1 = null;
          private String gudf_double2 = null;
          private String gudf_double3 = null;
          private String gudf_double4 = null;
          private String gudfdouble5 = null;
          private String gudfdouble6 = null;
          private String gudfdouble7 = null;
          private String gudfdouble8 = null;
          private String gudfdate1 = null;
          private String gudfdate2 = null;
          private String gudfdate3 = null;
          private String gudfdate4 = null;
          private String gudfdate5 = null;
          private String gudfdate6 = null;
          private String gudfdate7 = null;
          private String gudfdate8 = null;

          /**
           * The same JavaBeans rule applies here: these accessors define properties named
           * GUDF_CHAR1 and so on. The property names do not depend on the mixed field names, such
           * as gudf_double1 beside gudfdouble5.
           */
          public void setGUDF_CHAR1(String gudfchar1) {this.gudfchar1 = gudfchar1; }
          public String getGUDF_CHAR1(){return this.gudfchar1;}
          public void setGUDF_CHAR2(String gudfchar2) {this.gudfchar2 = gudfchar2; }
          public String getGUDF_CHAR2(){return this.gudfchar2;}
          public void setGUDF_CHAR3(String gudfchar3) {this.gudfchar3 = gudfchar3; }
          public String getGUDF_CHAR3(){return this.gudfchar3;}
          public void setGUDF_CHAR4(String gudfchar4) {this.gudfchar4 = gudfchar4; }
          public String getGUDF_CHAR4(){return this.gudfchar4;}
          public void setGUDF_CHAR5(String gudfchar5) {this.gudfchar5 = gudfchar5; }
          public String getGUDF_CHAR5(){return this.gudfchar5;}
          public void setGUDF_CHAR6(String gudfchar6) {this.gudfchar6 = gudfchar6; }
          public String getGUDF_CHAR6(){return this.gudfchar6;}
          public void setGUDF_CHAR7(String gudfchar7) {this.gudfchar7 = gudfchar7; }
          public String getGUDF_CHAR7(){return this.gudfchar7;}
          public void setGUDF_CHAR8(String gudfchar8) {this.gudfchar8 = gudfchar8; }
          public String getGUDF_CHAR8(){return this.gudfchar8;}
          public void setGUDF_CHAR9(String gudfchar9) {this.gudfchar9 = gudfchar9; }
          public String getGUDF_CHAR9(){return this.gudfchar9;}
          public void setGUDF_CHAR10(String gudfchar10) {this.gudfchar10 = gudfchar10; }
          public String getGUDF_CHAR10(){return this.gudfchar10;}
          public void setGUDF_CHAR11(String gudfchar11) {this.gudfchar11 = gudfchar11; }
          public String getGUDF_CHAR11(){return this.gudfchar11;}
          public void setGUDF_CHAR12(String gudfchar12) {this.gudfchar12 = gudfchar12; }
          public String getGUDF_CHAR12(){return this.gudfchar12;}
          public void setGUDF_CHAR13(String gudfchar13) {this.gudfchar13 = gudfchar13; }
          public String getGUDF_CHAR13(){return this.gudfchar13;}
          public void setGUDF_CHAR14(String gudfchar14) {this.gudfchar14 = gudfchar14; }
          public String getGUDF_CHAR14(){return this.gudfchar14;}
          public void setGUDF_CHAR15(String gudfchar15) {this.gudfchar15 = gudfchar15; }
          public String getGUDF_CHAR15(){return this.gudfchar15;}
          public void setGUDF_CHAR16(String gudfchar16) {this.gudfchar16 = gudfchar16; }
          public String getGUDF_CHAR16(){return this.gudfchar16;}
          public void setGUDF_CHAR17(String gudfchar17) {this.gudfchar17 = gudfchar17; }
          public String getGUDF_CHAR17(){return this.gudfchar17;}
          public void setGUDF_CHAR18(String gudfchar18) {this.gudfchar18 = gudfchar18; }
          public String getGUDF_CHAR18(){return this.gudfchar18;}
          public void setGUDF_CHAR19(String gudfchar19) {this.gudfchar19 = gudfchar19; }
          public String getGUDF_CHAR19(){return this.gudfchar19;}
          public void setGUDF_CHAR20(String gudfchar20) {this.gudfchar20 = gudfchar20; }
          public String getGUDF_CHAR20(){return this.gudfchar20;}
          public void setGUDF_CHAR21(String gudfchar21) {this.gudfchar21 = gudfchar21; }
          public String getGUDF_CHAR21(){return this.gudfchar21;}
          public void setGUDF_CHAR22(String gudfchar22) {this.gudfchar22 = gudfchar22; }
          public String getGUDF_CHAR22(){return this.gudfchar22;}
          public void setGUDF_CHAR23(String gudfchar23) {this.gudfchar23 = gudfchar23; }
          public String getGUDF_CHAR23(){return this.gudfchar23;}
          public void setGUDF_CHAR24(String gudfchar24) {this.gudfchar24 = gudfchar24; }
          public String getGUDF_CHAR24(){return this.gudfchar24;}
          public void setGUDF_LONG1(String gudflong1) {this.gudflong1 = gudflong1; }
          public String getGUDF_LONG1(){return this.gudflong1;}
          public void setGUDF_LONG2(String gudflong2) {this.gudflong2 = gudflong2; }
          public String getGUDF_LONG2(){return this.gudflong2;}
          public void setGUDF_LONG3(String gudflong3) {this.gudflong3 = gudflong3; }
          public String getGUDF_LONG3(){return this.gudflong3;}
          public void setGUDF_LONG4(String gudflong4) {this.gudflong4 = gudflong4; }
          public String getGUDF_LONG4(){return this.gudflong4;}
          public void setGUDF_LONG5(String gudflong5) {this.gudflong5 = gudflong5; }
          public String getGUDF_LONG5(){return this.gudflong5;}
          public void setGUDF_LONG6(String gudflong6) {this.gudflong6 = gudflong6; }
          public String getGUDF_LONG6(){return this.gudflong6;}
          public void setGUDF_LONG7(String gudflong7) {this.gudflong7 = gudflong7; }
          public String getGUDF_LONG7(){return this.gudflong7;}
          public void setGUDF_LONG8(String gudflong8) {this.gudflong8 = gudflong8; }
          public String getGUDF_LONG8(){return this.gudflong8;}
          public void setGUDF_DOUBLE1(String gudf_double1) {this.gudf_double1 = gudf_double1; }
          public String getGUDF_DOUBLE1(){return this.gudf_double1;}
          public void setGUDF_DOUBLE2(String gudf_double2) {this.gudf_double2 = gudf_double2; }
          public String getGUDF_DOUBLE2(){return this.gudf_double2;}
          public void setGUDF_DOUBLE3(String gudf_double3) {this.gudf_double3 = gudf_double3; }
          public String getGUDF_DOUBLE3(){return this.gudf_double3;}
          public void setGUDF_DOUBLE4(String gudf_double4) {this.gudf_double4 = gudf_double4; }
          public String getGUDF_DOUBLE4(){return this.gudf_double4;}
          public void setGUDF_DOUBLE5(String gudfdouble5) {this.gudfdouble5 = gudfdouble5; }
          public String getGUDF_DOUBLE5(){return this.gudfdouble5;}
          public void setGUDF_DOUBLE6(String gudfdouble6) {this.gudfdouble6 = gudfdouble6; }
          public String getGUDF_DOUBLE6(){return this.gudfdouble6;}
          public void setGUDF_DOUBLE7(String gudfdouble7) {this.gudfdouble7 = gudfdouble7; }
          public String getGUDF_DOUBLE7(){return this.gudfdouble7;}
          public void setGUDF_DOUBLE8(String gudfdouble8) {this.gudfdouble8 = gudfdouble8; }
          public String getGUDF_DOUBLE8(){return this.gudfdouble8;}
          public void setGUDF_DATE1(String gudfdate1) {this.gudfdate1 = gudfdate1; }
          public String getGUDF_DATE1(){return this.gudfdate1;}
          public void setGUDF_DATE2(String gudfdate2) {this.gudfdate2 = gudfdate2; }
          public String getGUDF_DATE2(){return this.gudfdate2;}
          public void setGUDF_DATE3(String gudfdate3) {this.gudfdate3 = gudfdate3; }
          public String getGUDF_DATE3(){return this.gudfdate3;}
          public void setGUDF_DATE4(String gudfdate4) {this.gudfdate4 = gudfdate4; }
          public String getGUDF_DATE4(){return this.gudfdate4;}
          public void setGUDF_DATE5(String gudfdate5) {this.gudfdate5 = gudfdate5; }
          public String getGUDF_DATE5(){return this.gudfdate5;}
          public void setGUDF_DATE6(String gudfdate6) {this.gudfdate6 = gudfdate6; }
          public String getGUDF_DATE6(){return this.gudfdate6;}
          public void setGUDF_DATE7(String gudfdate7) {this.gudfdate7 = gudfdate7; }
          public String getGUDF_DATE7(){return this.gudfdate7;}
          public void setGUDF_DATE8(String gudfdate8) {this.gudfdate8 = gudfdate8; }
          public String getGUDF_DATE8(){return this.gudfdate8;}

}
