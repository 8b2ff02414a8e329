/*
 * Bundles the five lists produced by one floor-plan parse into a single return value. The
 * constructor keeps the caller's lists themselves rather than copies, and each getter hands back
 * that same list. Adding to or clearing a returned list therefore changes what every other holder
 * sees, and a null passed in comes back as null.
 */
package app.models;

import java.util.ArrayList;

/**
 * What FloorPlanParser reads: tables, reservations, floors, occupations and 360 photos.
 */
public class ReservationsData {

    private ArrayList<Bar> bars;
    private ArrayList<Reservation> reservations;
    private ArrayList<Floor> floors;
    private ArrayList<Occupation> occupations;
    private ArrayList<Photo> photos;

    public ReservationsData(ArrayList<Bar> bars, ArrayList<Reservation> reservations, ArrayList<Floor> floors,
                            ArrayList<Occupation> occupations, ArrayList<Photo> photos) {
        this.bars = bars;
        this.reservations = reservations;
        this.floors = floors;
        this.occupations = occupations;
        this.photos = photos;
    }

    public ArrayList<Bar> getBars() {
        return bars;
    }

    public ArrayList<Reservation> getReservations() {
        return reservations;
    }

    public ArrayList<Floor> getFloors() {
        return floors;
    }

    public ArrayList<Occupation> getOccupations() {
        return occupations;
    }

    public ArrayList<Photo> getPhotos360() {
        return photos;
    }
}
