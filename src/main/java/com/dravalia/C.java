/*
 * Groups constants in nested interfaces; of them, only User.Values holds entries, the gender
 * strings male and female.
 */
package com.dravalia;

public interface C {
    interface MixPanel {
        interface Events {

        }
        interface Properties {
        }
        interface Values {

        }
    }
    interface User {
        interface Properties {

        }
        interface Values {
            String[] GENDERS = {"male", "female"};
        }
    }
}
